/*
 * Shows the prayer times of the chosen city for one day, with the solar and hijri date, the next
 * prayer of today marked, buttons that move the day, and a qibla compass. render() rebuilds the
 * times and the date from shift (days from today); the compass runs between onResume and onPause
 * and turns PilgrimCompassView with each heading Compass reports. A low-accuracy report, or the
 * calibration button, opens the sheet with the figure-eight guide once per resume.
 */
package com.calrilin.aod

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Prayer times and qibla. */
class PrayerActivity : Activity() {
    private val prefs by lazy { Prefs(this) }
    /**
     * Being lazy, light is read once per activity instance, so a theme change in the settings only
     * shows once the activity is created again.
     */
    private val light by lazy { prefs.lightSettings }
    /**
     * Used for the settings link and for the marked next-prayer row, so both follow the light or
     * dark theme.
     */
    val linkColor: Int get() = if (light) 0xFF135696.toInt() else 0xFF8DC9FF.toInt()
    fun dp(v: Int): Float = v * resources.displayMetrics.density

    /** Days from today of the shown day. */
    private var shift = 0
    private lateinit var dateView: TextView
    private lateinit var timesBox: LinearLayout
    private lateinit var compassView: PilgrimCompassView
    private lateinit var compass: Compass
    private var calibrationShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate, as in the other screens.
        if (light) setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        // Restoring shift keeps the shown day across a recreation such as rotation; with no saved
        // state the page opens on today.
        shift = savedInstanceState?.getInt("shift") ?: 0
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            val p = dp(12).toInt(); setPadding(p, p, p, p)
        }
        root.addView(row().apply {
            addView(Button(this@PrayerActivity).apply {
                // shift has no bound in either direction, and each press rebuilds the whole page
                // through render().
                text = "روز قبل"; setOnClickListener { shift--; render() }
            }, cell(1f))
            dateView = caption("", 16f).apply { gravity = Gravity.CENTER }
            addView(dateView, cell(1.8f))
            addView(Button(this@PrayerActivity).apply {
                text = "روز بعد"; setOnClickListener { shift++; render() }
            }, cell(1f))
        })
        timesBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(timesBox)
        root.addView(caption("تنظیم شهر و اذان", 16f).apply {
            setTextColor(linkColor); gravity = Gravity.CENTER
            setOnClickListener {
                startActivity(Intent(this@PrayerActivity, SettingsActivity::class.java).putExtra("adhan_only", true))
            }
        })
        compassView = PilgrimCompassView(this)
        root.addView(compassView)
        // The callback uses compass after the assignment on this line has finished, so it must not
        // run during construction; a null heading leaves the needle where it was.
        compass = Compass(this) { compass.heading?.let { compassView.azimuth = it } }
        // Automatic low-accuracy reports open the sheet at most once per resume, while the button
        // below opens it every time it is pressed.
        compass.onLowAccuracy = { if (!calibrationShown) showCalibration() }
        // The compass view stays in the layout even when this caption says the phone has no
        // compass sensor.
        if (!compass.available) root.addView(caption("این گوشی حسگر قطب‌نما ندارد", 14f))
        root.addView(Button(this).apply {
            text = "کالیبره کردن قطب‌نما"; setOnClickListener { showCalibration() }
        })
        setContentView(ScrollView(this).apply { addView(root) })
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt here so a city or adhan change made in the settings shows on return.
        render()
        val city = prefs.location()
        // Bearings are recomputed on each resume because the city may have changed in the
        // settings; each call passes a latitude, longitude pair.
        compassView.qiblaBearing = bearing(city, 21.4225, 39.8262)
        compassView.mashhadBearing = bearing(city, 36.2880, 59.6157)
        compassView.karbalaBearing = bearing(city, 32.6164, 44.0324)
        // Cleared here, so the calibration sheet can open again after the screen comes back.
        calibrationShown = false
        // Started here and stopped in onPause, so the sensor runs only while the screen is in the
        // foreground.
        compass.start(city.lat, city.lon)
    }

    override fun onPause() {
        compass.stop()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("shift", shift)
        super.onSaveInstanceState(outState)
    }

    private fun row() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    private fun cell(weight: Float) = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)

    private fun caption(text: String, sp: Float) = TextView(this).apply {
        this.text = text
        textSize = sp
        textDirection = View.TEXT_DIRECTION_RTL
        gravity = Gravity.RIGHT
        setTextColor(if (light) 0xFF1F252E.toInt() else Color.WHITE)
        val p = dp(6).toInt(); setPadding(p, p, p, p)
    }

    private fun render() {
        val city = prefs.location()
        // The current time of day is kept and shift days are added, with Calendar carrying the
        // change across month and year ends.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, shift) }
        // Calendar.MONTH counts from 0; the +1 gives the 1-based month that the converters take
        // and that the months[jm - 1] and months[hm - 1] lookups expect.
        val gy = day.get(Calendar.YEAR); val gm = day.get(Calendar.MONTH) + 1; val gd = day.get(Calendar.DAY_OF_MONTH)
        val (jy, jm, jd) = Persian.toJalali(gy, gm, gd)
        val (hy, hm, hd) = Hijri.fromGregorian(gy, gm, gd, prefs.hijriOffset)
        // digits runs over the whole text, so the day and year numbers of both dates appear in
        // Persian digits.
        dateView.text = Persian.digits("${Persian.weekday(day.get(Calendar.DAY_OF_WEEK))} $jd ${Persian.months[jm - 1]} $jy\n" +
            "$hd ${Hijri.months[hm - 1]} $hy")
        val t = Prayers.times(city, day, prefs)
        val rows = listOf(
            Prayers.Slot.FAJR.label to t.fajr, "طلوع آفتاب" to t.sunrise, Prayers.Slot.DHUHR.label to t.dhuhr,
            Prayers.Slot.ASR.label to t.asr, "غروب آفتاب" to t.sunset, Prayers.Slot.MAGHRIB.label to t.maghrib,
            Prayers.Slot.ISHA.label to t.isha, "نیمه‌شب شرعی" to t.midnight,
        )
        // Only on today's page: the first of the five prayers still ahead.
        val now = System.currentTimeMillis()
        // Only the five prayer slots can be marked, never sunrise, sunset or midnight; after the
        // last slot has passed, next is null and no row is marked.
        val next = if (shift != 0) null else Prayers.Slot.entries.firstOrNull { t.of(it) > now }?.label
        // Locale.US gives ASCII digits, which are the only ones Persian.digits converts.
        val format = SimpleDateFormat("HH:mm", Locale.US)
        // Cleared first because render() runs on every resume and every day change, and the rows
        // would otherwise pile up.
        timesBox.removeAllViews()
        timesBox.addView(caption("اوقات شرعی ${city.name}", 18f).apply { setTypeface(typeface, Typeface.BOLD) })
        for ((label, time) in rows) {
            timesBox.addView(row().apply {
                val marked = label == next
                val name = caption(if (marked) "$label ◀ نوبت بعد" else label, 17f)
                // In the right-to-left row, left gravity puts the time at the far edge from its
                // label.
                val value = caption(Persian.digits(format.format(time)), 17f).apply { gravity = Gravity.LEFT }
                if (marked) for (v in listOf(name, value)) { v.setTextColor(linkColor); v.setTypeface(v.typeface, Typeface.BOLD) }
                addView(name, cell(1f)); addView(value, cell(1f))
            })
        }
    }

    private fun showCalibration() {
        // Set before the dialog opens, so low-accuracy reports that arrive while it is up do not
        // stack more dialogs.
        calibrationShown = true
        val sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            addView(caption("دقت قطب‌نما کم است. گوشی را چند بار در هوا به شکل عدد ۸ بچرخانید و از " +
                "اشیای فلزی و آهنربا دور شوید.", 16f))
            addView(CalibrationDiagramView(this@PrayerActivity),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160).toInt()))
        }
        AlertDialog.Builder(this).setTitle("کالیبره کردن قطب‌نما").setView(sheet)
            .setPositiveButton("باشه", null).show()
    }

    /** Initial great-circle bearing in degrees from [from] to the point, clockwise from true north. */
    private fun bearing(from: City, lat: Double, lon: Double): Float {
        val f1 = Math.toRadians(from.lat); val f2 = Math.toRadians(lat); val dl = Math.toRadians(lon - from.lon)
        // Example: from latitude 0, longitude 0 to latitude 0, longitude 90, dl is π/2 and f1 = f2
        // = 0, so atan2(1, 0) gives 90, due east.
        val b = Math.toDegrees(atan2(sin(dl) * cos(f2), cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl)))
        // atan2 returns -180..180; adding 360 and taking the remainder maps it into 0..360, so -90
        // becomes 270.
        return ((b + 360) % 360).toFloat()
    }
}
