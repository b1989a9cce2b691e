package com.calrilin.aod

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.service.dreams.DreamService
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ClockViewTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @Before
    fun noWeatherFetch() {
        prefs.weather = false // keeps Weather from reaching its server
    }

    private fun start() = Robolectric.buildActivity(AodActivity::class.java).setup().get()
    private fun clockOf(activity: AodActivity) = (activity.findViewById<ViewGroup>(android.R.id.content)
        .getChildAt(0) as ViewGroup).getChildAt(0) as ClockView

    private fun drawnTexts(view: ClockView): List<String> {
        val texts = ArrayList<String>()
        view.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        })
        return texts
    }

    private fun find(view: ClockView, zone: String): Pair<Float, Float> {
        for (y in 0 until view.height step 5) for (x in 0 until view.width step 5)
            if (view.hitTest(x.toFloat(), y.toFloat()) == zone) return x.toFloat() to y.toFloat()
        throw AssertionError("no zone $zone")
    }

    private fun tap(activity: AodActivity, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    @Test
    fun tapZonesOpenTheirScreens() {
        prefs.style = 3
        prefs.barAyat = true
        val activity = start()
        val view = clockOf(activity)
        val expected = mapOf(
            "prayer" to PrayerActivity::class.java, "calendar" to SolarCalendarActivity::class.java,
            "menu" to SettingsActivity::class.java, GuideActivity.KIND_AYAT to GuideActivity::class.java,
        )
        for ((zone, screen) in expected) {
            val (x, y) = find(view, zone)
            tap(activity, x + view.left, y + view.top)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(zone, screen.name, started?.component?.className)
            if (screen == GuideActivity::class.java) assertEquals(zone, started.getStringExtra("kind"))
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h914dp-xxhdpi")
    fun portraitPhoneKeepsWeatherAndBadgesClearOfTheButtons() {
        val app = RuntimeEnvironment.getApplication()
        val listener = Robolectric.setupService(UnreadNotifications::class.java)
        listener.onListenerConnected()
        val sms = Notification.Builder(app, "c").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setCategory(Notification.CATEGORY_MESSAGE).build()
        val key = shadowOf(listener).addActiveNotification("com.google.android.apps.messaging", 1, sms)
        listener.onNotificationPosted(listener.activeNotifications.first { it.key == key })
        prefs.style = 0
        prefs.showBattery = true
        val view = clockOf(start())
        prefs.weather = true // after the start, so the zone exists without a fetch on resume
        drawnTexts(view)
        find(view, "weather")
        val buttons = setOf("exit", "style", "personal", "adhan", "sound", "menu")
        val badgePoints = (0 until view.height / 10).flatMap { y -> (0 until view.width).map { x -> x.toFloat() to y.toFloat() } }
            .filter { (x, y) -> view.unreadAt(x, y) != null }
        assertTrue(badgePoints.isNotEmpty())
        val covered = badgePoints.mapNotNull { (x, y) -> view.hitTest(x, y)?.takeIf { it in buttons } }
        assertEquals(emptyList<String>(), covered.distinct())
    }

    @Test
    fun cycleStyleWalksAllStyles() {
        prefs.style = 0
        val view = clockOf(start())
        val seen = (1..Prefs.STYLE_COUNT).map { view.cycleStyle(); drawnTexts(view); prefs.style }
        assertEquals((1 until Prefs.STYLE_COUNT).toList() + 0, seen)
    }

    @Test
    fun editorMovesAPartAndSavesIt() {
        prefs.style = 7
        val view = clockOf(start())
        view.editingCustom = true
        val landscape = view.width > view.height
        val before = view.currentCustomLayout()[CustomClockLayout.Part.DIGITAL].copy()
        val x = before.x * view.width
        val y = before.y * view.height
        assertEquals(CustomClockLayout.Part.DIGITAL, view.customPartAt(x, y))
        val t = SystemClock.uptimeMillis()
        view.handleCustomTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.handleCustomTouch(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + 40, 0))
        // A drag far off the bottom keeps the part on screen.
        view.handleCustomTouch(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, y + 5000, 0))
        view.handleCustomTouch(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + 5000, 0))
        val saved = prefs.customLayout(landscape)[CustomClockLayout.Part.DIGITAL]
        assertNotEquals(before.y, saved.y)
        assertEquals(before.x, saved.x, 0.001f)
        val half = saved.height * minOf(view.width, view.height) / 2
        assertEquals(view.height - half, saved.y * view.height, 1f)
    }

    @Test
    fun optionsEditedAcrossAVisitToSettingsAreSaved() {
        prefs.style = 7
        val controller = Robolectric.buildActivity(AodActivity::class.java).setup()
        val view = clockOf(controller.get())
        fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
        all(controller.get().window.decorView).first { it is Button && it.text == "اجزا و متن" }.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        all(dialog.window!!.decorView).first { it is Button && it.text == "تنظیمات آلبوم عکس" }.performClick()
        controller.pause().resume() // back from the album settings, the clock reloads its layouts
        all(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("سلام")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("سلام", prefs.customLayout(view.width > view.height).text)
    }

    @Test
    fun drawsTheTimeItIsGiven() {
        prefs.style = 0
        val view = clockOf(start())
        val fixed = 1710920700000L // 2024-03-20 07:45 UTC
        view.clock = { fixed }
        val expected = Persian.digits(java.text.SimpleDateFormat("HH:mm").format(java.util.Date(fixed)))
        assertTrue(drawnTexts(view).toString(), drawnTexts(view).any { expected in it })
    }

    @Test
    fun dreamShowsAStartedClockAndStopsIt() {
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        val dream = Robolectric.buildService(AodDream::class.java).create().get()
        DreamService::class.java.getDeclaredField("mWindow").apply { isAccessible = true }.set(dream, window)
        dream.onAttachedToWindow()
        dream.onDreamingStarted()
        assertTrue(window.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is ClockView)
        // A running clock listens for unread-notification changes; a stopped one does not.
        val listening = { shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .any { it.intentFilter.hasAction(UnreadNotifications.ACTION_CHANGED) } }
        assertTrue(listening())
        dream.onDreamingStopped()
        assertFalse(listening())
    }
}
