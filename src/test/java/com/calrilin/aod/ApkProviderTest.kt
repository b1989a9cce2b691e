package com.calrilin.aod

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApkProviderTest {
    @Test
    fun sharedApkUriServesTheInstalledPackage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val apk = File(activity.applicationInfo.sourceDir)   // the packaged resources stand in for the APK here
        Robolectric.setupContentProvider(ApkProvider::class.java, "com.calrilin.aod.apk")
        Share.apk(activity)
        val chooser = shadowOf(activity).nextStartedActivity
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val resolver = activity.contentResolver
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri))
        assertArrayEquals(apk.readBytes(), resolver.openInputStream(uri)!!.use { it.readBytes() })
        resolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("ClockCalrilin.apk", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(apk.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }
}
