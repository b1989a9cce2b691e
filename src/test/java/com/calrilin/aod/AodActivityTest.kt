package com.calrilin.aod

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AodActivityTest {
    @Test
    fun launcherStartsFromManifestAndResumes() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AodActivity::class.java.name, launch.component!!.className)
        val controller = Robolectric.buildActivity(AodActivity::class.java, launch).setup()
        assertEquals(true, controller.get() is Activity && !controller.get().isFinishing)
        // the packaged resources carry R.java's ids
        assertEquals("rooster", app.resources.getResourceEntryName(R.raw.rooster))
        assertEquals(R.mipmap.ic_launcher, app.applicationInfo.icon)
    }
}
