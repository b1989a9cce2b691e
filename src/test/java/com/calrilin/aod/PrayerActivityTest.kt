/*
 * Robolectric tests that start PrayerActivity with Mashhad saved in Prefs and read the screen back
 * by walking the window's view tree. One test checks the shown texts against the eight times
 * Prayers.times gives for today and, after the next-day button, for tomorrow. The other sends a
 * rotation-vector reading and an accuracy change through the shadow SensorManager, then checks the
 * compass view and the dialog that follows.
 */
package com.calrilin.aod

import android.app.AlertDialog
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PrayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val city = City("مشهد", 36.2972, 59.6067, "خراسان رضوی")

    /**
     * Flattens a view tree depth-first, each parent before its children, so filters can find
     * TextViews or Buttons anywhere under the decor view.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Builds the strings the screen must contain: the city's times for today plus daysAhead,
     * formatted HH:mm under Locale.US so the pattern yields ASCII digits, then converted by
     * Persian.digits.
     */
    private fun expected(daysAhead: Int): List<String> {
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, daysAhead) }
        val t = Prayers.times(city, day, Prefs(app))
        val f = SimpleDateFormat("HH:mm", Locale.US)
        return listOf(t.fajr, t.sunrise, t.dhuhr, t.asr, t.sunset, t.maghrib, t.isha, t.midnight)
            .map { Persian.digits(f.format(it)) }
    }

    @Test
    fun listsTheCitysTimesAndMovesByDay() {
        Prefs(app).setCity(city)
        val activity = Robolectric.buildActivity(PrayerActivity::class.java).setup().get()
        val root = activity.window.decorView
        fun texts() = views(root).filterIsInstance<TextView>().map { it.text.toString() }
        val today = texts()
        assertTrue(today.containsAll(expected(0)))
        assertTrue(today.any { "مشهد" in it })
        views(root).filterIsInstance<Button>().first { it.text == "روز بعد" }.performClick()
        val tomorrow = texts()
        assertTrue(tomorrow.containsAll(expected(1)))
        assertNotEquals(today.first { '\n' in it }, tomorrow.first { '\n' in it })  // the date line
        assertFalse(tomorrow.any { "نوبت بعد" in it })  // the next prayer is marked on today only
    }

    @Test
    fun compassReadingTurnsTheViewAndLowAccuracyOpensCalibration() {
        Prefs(app).setCity(city)
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The sensor is added before the activity is built, so it already exists when the activity
        // is set up.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sm).addSensor(sensor)
        val activity = Robolectric.buildActivity(PrayerActivity::class.java).setup().get()
        val compass = views(activity.window.decorView).filterIsInstance<PilgrimCompassView>().single()
        assertEquals(0f, compass.azimuth, 0f)
        // a quarter turn about the vertical axis
        val q = Math.sqrt(0.5).toFloat()
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, 0f, q, q)).setTimestamp(1).build())
        assertTrue(compass.azimuth in 80f..100f || compass.azimuth in 260f..280f)
        assertTrue(compass.qiblaBearing!! in 225f..245f)  // Mecca lies south-west of Mashhad
        // The single registered listener is called directly with LOW accuracy; the latest dialog
        // must then be showing.
        shadowOf(sm).getListeners().single().onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
    }
}
