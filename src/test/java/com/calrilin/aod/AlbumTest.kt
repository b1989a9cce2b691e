package com.calrilin.aod

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun jpeg(side: Int, out: java.io.OutputStream) = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        .apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, out)

    private fun until(done: () -> Boolean) {
        repeat(300) { if (done()) return; Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun anUndecodablePictureIsPassedOver() {
        val album = File(app.filesDir, "album").apply { mkdirs() }
        File(album, "a.jpg").writeText("not a picture")
        File(album, "b.jpg").outputStream().use { jpeg(20, it) }
        val player = AlbumPlayer(app) {}
        player.reload()
        val screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        until {
            player.draw(Canvas(screen), System.currentTimeMillis(), 50f, 50f, 80f, 1, 5, 0, true)
            Color.red(screen.getPixel(50, 50)) > 100
        }
        assertTrue(Color.red(screen.getPixel(50, 50)) > 100)
    }

    @Test
    fun restoredPhotosStayBeforeLaterImports() {
        val zip = File(app.cacheDir, "album.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("photo-0.jpg")); jpeg(10, it) }
        val picked = File(app.cacheDir, "picked.jpg").apply { outputStream().use { jpeg(20, it) } }
        // A random name would sort a later import first in most rounds.
        repeat(3) {
            var restored = 0
            var imported = 0
            AlbumStore.restoreArchive(app, Uri.fromFile(zip)) { restored = it }
            until { restored != 0 }
            AlbumStore.import(app, listOf(Uri.fromFile(picked))) { imported = it }
            until { imported != 0 }
            val sides = AlbumStore.files(app).map {
                BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(it.path, this) }.outWidth
            }
            assertEquals(listOf(10, 20), sides)
        }
    }
}
