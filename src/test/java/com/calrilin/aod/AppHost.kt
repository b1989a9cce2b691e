package com.calrilin.aod

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.service.dreams.DreamService
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start here, not a test (surefire leaves it out unless asked for by -Dtest=AppHost):
 * launches the activity named by -Dstart (AodActivity by default, any activity of the manifest,
 * or AodDream) under Robolectric with the real manifest and resources, takes it to resumed,
 * prints the visible view tree and writes target/screen-NAME.png. -Dextras=demo=true,kind=night
 * adds intent extras (true/false, whole numbers and text). Conscrypt is off so that the JDK's TLS
 * trusts the stand-ins' certificate through javax.net.ssl.trustStore (surefire's argLine).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppHost {
    @Test
    fun start() {
        val name = System.getProperty("start").takeUnless { it.isNullOrBlank() || it.startsWith("$") } ?: "AodActivity"
        val cls = Class.forName("com.calrilin.aod.$name")
        val screen = if (DreamService::class.java.isAssignableFrom(cls)) dream(cls) else activity(cls)
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        println("== $name ==")
        printTree(screen, 0)
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screen-$name.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${png.absolutePath}")
    }

    private fun activity(cls: Class<*>): View {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls)
        System.getProperty("extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            when {
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get().window.decorView
    }

    /** The system gives a dream its window; here a plain activity's window stands in for it. */
    private fun dream(cls: Class<*>): View {
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        @Suppress("UNCHECKED_CAST")
        val dream = Robolectric.buildService(cls as Class<DreamService>).create().get()
        DreamService::class.java.getDeclaredField("mWindow").apply { isAccessible = true }.set(dream, window)
        dream.onAttachedToWindow()
        dream.onDreamingStarted()
        return window.decorView
    }

    private fun printTree(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        val kind = if (view is Button) "button" else view.javaClass.simpleName
        if (text != null || view !is ViewGroup) println("  ".repeat(depth) + kind + (text?.let { ": $it" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), depth + 1)
    }
}
