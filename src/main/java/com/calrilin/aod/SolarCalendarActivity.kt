/*
 * Shows a month of the solar calendar as a grid of day buttons, with Gregorian and Hijri day
 * numbers as well as occasions and reminder markers. It also lets the user open a day, then add,
 * edit or delete reminders for it. render() rebuilds the whole screen from monthStart,
 * selectedDay, showMonthOccasions and the two display toggles kept in displayPrefs. Every
 * navigation, toggle or save changes that state and calls render() again. Day clicks lead to
 * showDay(), and its buttons lead to edit(), which saves through CalendarReminders and then
 * re-renders.
 */
package com.calrilin.aod

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

class SolarCalendarActivity : Activity() {
    private lateinit var root: LinearLayout
    /**
     * Always the first day of the shown solar month, as returned by SolarCalendarDates.firstDay.
     * Grid building, reminder filtering and the saved instance state all start from it.
     */
    private lateinit var monthStart: LocalDate
    /**
     * Day chosen in the grid. render() discards it when it falls outside the shown month and falls
     * back to today, or to nothing.
     */
    private var selectedDay: LocalDate? = null
    /**
     * Whether the month occasions list is expanded. It survives month navigation, and only the
     * today button resets it.
     */
    private var showMonthOccasions = false
    /**
     * Preference file holding the "gregorian" and "lunar" toggles, both read with a default of
     * true.
     */
    private val displayPrefs by lazy { getSharedPreferences("calendar_display", MODE_PRIVATE) }

    /**
     * Converts dp to pixels, truncating the result: with a density of 2.75, dp(10) gives 27.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = Prefs(this)
        // The theme has to be set before super.onCreate so that the views created afterwards pick
        // it up.
        if (prefs.lightSettings) setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        // A saved month takes priority over the intent's date. The intent date is the
        // scheme-specific part of its data URI and must be an ISO date such as 2024-03-20.
        val requestedDate = savedInstanceState?.getString("month") ?: intent.data?.schemeSpecificPart
        // A string that does not parse becomes null, so the activity falls back to today instead
        // of crashing.
        val givenDate = requestedDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val date = givenDate ?: LocalDate.now()
        val (y, m, _) = SolarCalendarDates.solar(date)
        monthStart = SolarCalendarDates.firstDay(y, m)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(10), dp(12), dp(10), dp(16))
        }
        setContentView(ScrollView(this).apply { addView(root) })
        render()
        // The day dialog opens only on a fresh start that came with a valid date. After
        // recreation, the restored month must not reopen it.
        if (savedInstanceState == null && givenDate != null) showDay(givenDate)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("month", monthStart.toString())
        super.onSaveInstanceState(outState)
    }

    private fun row() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    private fun cell(row: LinearLayout, view: View, weight: Float = 1f) {
        row.addView(view, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight))
    }
    /**
     * Reads the Hijri offset from Prefs on every call, so a changed offset takes effect on the
     * next render.
     */
    private fun hijri(date: LocalDate) =
        Hijri.fromGregorian(date.year, date.monthValue, date.dayOfMonth, Prefs(this).hijriOffset)

    private fun solarLabel(date: LocalDate): String {
        val (y, m, d) = SolarCalendarDates.solar(date)
        return Persian.digits("$d ${Persian.months[m - 1]} $y")
    }

    /**
     * minute is minutes since midnight: 545 becomes 09:05 before the digits are converted.
     */
    private fun entryLabel(entry: CalendarReminders.Entry): String =
        Persian.digits("%02d:%02d".format(entry.minute / 60, entry.minute % 60)) + "  " + entry.text

    /**
     * Returns exactly two lines, Gregorian first and Hijri second. render() relies on this order
     * when it filters them by index.
     */
    private fun calendarRange(first: LocalDate, last: LocalDate): String {
        val gy1 = first.year
        val gm1 = first.monthValue
        val gd1 = first.dayOfMonth
        val mo1 = Gregorian.months[gm1 - 1]
        val gy2 = last.year
        val gm2 = last.monthValue
        val gd2 = last.dayOfMonth
        val mo2 = Gregorian.months[gm2 - 1]
        val (hy1, hm1, hd1) = hijri(first)
        val ho1 = Hijri.months[hm1 - 1]
        val (hy2, hm2, hd2) = hijri(last)
        val ho2 = Hijri.months[hm2 - 1]
        return Persian.digits("میلادی  $gd1 $mo1 $gy1 تا $gd2 $mo2 $gy2\nقمری  $hd1 $ho1 $hy1 تا $hd2 $ho2 $hy2")
    }

    private fun caption(text: String, sp: Float = 15f) = TextView(this).apply {
        this.text = text
        textSize = sp
        textDirection = View.TEXT_DIRECTION_RTL
        gravity = Gravity.RIGHT
        setPadding(dp(6), dp(6), dp(6), dp(6))
    }

    /**
     * Appends value and applies the colour and relative size to the appended range only.
     * Exclusive-exclusive spans stop later appended lines from inheriting the style.
     */
    private fun dayNumber(
        text: SpannableStringBuilder,
        value: String,
        color: Int,
        size: Float
    ) {
        val start = text.length
        text.append(value)
        text.setSpan(ForegroundColorSpan(color), start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(RelativeSizeSpan(size), start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun updateDay(
        view: TextView,
        occasions: Map<LocalDate, List<String>>,
        date: LocalDate?
    ) {
        // A null date hides the caption; this happens when neither the selection nor today lies in
        // the shown month.
        view.visibility = if (date == null) View.GONE else View.VISIBLE
        date ?: return
        val names = occasions[date].orEmpty().joinToString(" • ")
        view.text = solarLabel(date) + " · " +
            names.ifBlank { "مناسبتی ثبت نشده است" }
    }

    private fun updateLabel(button: Button) {
        button.text = if (showMonthOccasions) "بستن مناسبت‌های ماه" else "نمایش مناسبت‌های ماه"
    }

    /**
     * Rebuilds every view from scratch, so each click handler that changes state must call
     * render() again to show it.
     */
    private fun render() {
        root.removeAllViews()
        val showGregorian = displayPrefs.getBoolean("gregorian", true)
        val showLunar = displayPrefs.getBoolean("lunar", true)
        val lightColors = Prefs(this).lightSettings
        val primaryColor = if (lightColors) 0xFF1F252E.toInt() else Color.WHITE
        val gregorianColor = if (lightColors) 0xFF135696.toInt() else 0xFF8DC9FF.toInt()
        val lunarColor = if (lightColors) 0xFF1C6540.toInt() else 0xFF89DBA8.toInt()
        val holidayColor = if (lightColors) 0xFFA41528.toInt() else 0xFFFF787F.toInt()
        val (y, m, _) = SolarCalendarDates.solar(monthStart)
        root.addView(row().apply {
            cell(this, Button(this@SolarCalendarActivity).apply {
                text = "قبلی"
                setOnClickListener {
                    // Stepping back one day from the first of the month lands in the previous
                    // solar month, whose first day is then taken.
                    monthStart = monthStart.minusDays(1).let { x -> SolarCalendarDates.firstDay(SolarCalendarDates.solar(x)[0], SolarCalendarDates.solar(x)[1]) }
                    render()
                }
            })
            cell(this, TextView(this@SolarCalendarActivity).apply {
                text = Persian.months[m - 1] + " " + Persian.digits(y.toString())
                gravity = Gravity.CENTER
                textSize = 19f
            }, 1.65f)
            cell(this, Button(this@SolarCalendarActivity).apply {
                text = "بعدی"
                setOnClickListener {
                    // Adding 31 days to a first day skips past a solar month of at most 31 days
                    // into the next month, which is normalised to its first day.
                    monthStart = monthStart.plusDays(31).let { x -> SolarCalendarDates.firstDay(SolarCalendarDates.solar(x)[0], SolarCalendarDates.solar(x)[1]) }
                    render()
                }
            })
        })
        root.addView(Button(this).apply {
            val today = LocalDate.now()
            text = "امروز · ${solarLabel(today)}"
            // Jumps to today's month, selects today and collapses the occasions list.
            setOnClickListener {
                val todayValue = LocalDate.now()
                monthStart = SolarCalendarDates.firstDay(
                    SolarCalendarDates.solar(todayValue)[0],
                    SolarCalendarDates.solar(todayValue)[1]
                )
                selectedDay = todayValue
                showMonthOccasions = false
                render()
            }
        })
        // The next month's start is the exclusive upper bound for both the reminder filter and the
        // day list.
        val nextMonthStart = monthStart.plusDays(31).let {
            SolarCalendarDates.firstDay(
                SolarCalendarDates.solar(it)[0],
                SolarCalendarDates.solar(it)[1]
            )
        }
        val lastDay = nextMonthStart.minusDays(1)
        root.addView(row().apply {
            listOf(
                Triple("gregorian", "میلادی", showGregorian),
                Triple("lunar", "قمری", showLunar)
            ).forEach { (key, label, checked) ->
                cell(this, CheckBox(this@SolarCalendarActivity).apply {
                    text = label; isChecked = checked
                    setTextColor(if (key == "gregorian") gregorianColor else lunarColor)
                    // Each toggle is saved at once and the screen is rebuilt so the grid and the
                    // range caption match.
                    setOnCheckedChangeListener { _, value ->
                        displayPrefs.edit().putBoolean(key, value).apply(); render()
                    }
                })
            }
        })
        calendarRange(monthStart, lastDay).lines()
            .filterIndexed { index, _ -> if (index == 0) showGregorian else showLunar }
            .takeIf { it.isNotEmpty() }
            ?.let { root.addView(caption(it.joinToString("\n"), 13f)) }
        root.addView(row().apply {
            listOf("ش", "ی", "د", "س", "چ", "پ", "ج").forEach { label ->
                cell(this, TextView(this@SolarCalendarActivity).apply {
                    text = label
                    gravity = Gravity.CENTER
                    setPadding(0, dp(8), 0, dp(6))
                })
            }
        })

        // Keeps reminders in [monthStart, nextMonthStart) and sorts them by date, then minute,
        // then id, so the list order is stable.
        val monthReminders = CalendarReminders.all(this)
            .filter { it.date >= monthStart && it.date < nextMonthStart }
            .sortedWith(compareBy({ it.date }, { it.minute }, { it.id }))
        val monthReminderDates = monthReminders.map { it.date }.toSet()
        // Yields every day of the month. The sequence ends when the next day would reach
        // nextMonthStart.
        val monthDays = generateSequence(monthStart) { current ->
            current.plusDays(1).takeIf { it < nextMonthStart }
        }.toList()
        val monthOccasions = monthDays.associateWith {
            SolarOccasions.on(it, Prefs(this).hijriOffset)
        }
        val today = LocalDate.now()
        var selected: LocalDate? = selectedDay
        // A selection left over from another month is dropped. Today is used only when it falls
        // inside the shown month.
        if (selected != null && (selected < monthStart || selected > lastDay)) selected = null
        if (selected == null) selected = today.takeIf {
            it >= monthStart && it <= lastDay
        }
        val selectedView = caption("")
        updateDay(selectedView, monthOccasions, selected)
        // Weeks start on Saturday: number of empty cells before the first day
        val leading = (monthStart.dayOfWeek.value + 1) % 7
        // Number of week rows, rounded up. With 6 leading cells and 31 days, (6+31+6)/7 = 6 rows.
        repeat((leading + monthDays.size + 6) / 7) { week ->
            root.addView(row().apply {
                repeat(7) { dayIndex ->
                    val date = monthStart.plusDays((week * 7 + dayIndex - leading).toLong())
                    val (dy, dm, dd) = SolarCalendarDates.solar(date)
                    // Out-of-month cells get an empty weighted View, so all seven columns keep the
                    // same width.
                    if (dy != y || dm != m) return@repeat cell(this, View(this@SolarCalendarActivity))
                    cell(this, Button(this@SolarCalendarActivity).apply {
                        // "•" marks a day with reminders and "◦" marks a day with occasions. Both
                        // are appended to the solar day number.
                        val mark = if (date in monthReminderDates) "•" else ""
                        val occasionMark = if (monthOccasions[date].orEmpty().isNotEmpty()) "◦" else ""
                        val markers = mark + occasionMark
                        val hijriDate = hijri(date)
                        val (_, _, hd) = hijriDate
                        // Fridays, and any day for which Hijri.holiday returns a value, show every
                        // number in the holiday colour.
                        val isHoliday =
                            date.dayOfWeek == DayOfWeek.FRIDAY ||
                                Hijri.holiday(dm, dd, hijriDate) != null
                        val label = SpannableStringBuilder()
                        dayNumber(
                            label,
                            Persian.digits("$dd$markers"),
                            if (isHoliday) holidayColor else primaryColor,
                            1.24f
                        )
                        if (showGregorian) {
                            label.append("\n")
                            dayNumber(
                                label,
                                Persian.digits(date.dayOfMonth.toString()),
                                if (isHoliday) holidayColor else gregorianColor,
                                1f
                            )
                        }
                        if (showLunar) {
                            label.append("\n")
                            dayNumber(
                                label,
                                Persian.digits(hd.toString()),
                                if (isHoliday) holidayColor else lunarColor,
                                1f
                            )
                        }
                        text = label
                        // The button text holds several stacked numbers, so accessibility reads
                        // the full solar date instead.
                        contentDescription = solarLabel(date)
                        textSize = 15f; minWidth = 0; minimumWidth = 0
                        minHeight = dp(66); setPadding(0, 0, 0, 0)
                        if (date == today) setTypeface(typeface, Typeface.BOLD)
                        // Only the selection caption is updated here, without a re-render, and
                        // then the day dialog opens.
                        setOnClickListener {
                            selectedDay = date
                            updateDay(selectedView, monthOccasions, date)
                            showDay(date)
                        }
                    })
                }
            })
        }
        root.addView(selectedView)
        // Built on every render but shown or hidden in place by the toggle button below, which
        // avoids a rebuild.
        val monthDetails = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (showMonthOccasions) View.VISIBLE else View.GONE
        }
        val nonEmptyOccasions = monthOccasions.filterValues { it.isNotEmpty() }
        if (nonEmptyOccasions.isEmpty()) {
            monthDetails.addView(caption("مناسبتی ثبت نشده است"))
        }
        nonEmptyOccasions.forEach { (date, names) ->
            monthDetails.addView(caption(solarLabel(date) + " · " + names.joinToString(" • ")))
        }
        // The click flips the field and the visibility directly. The field is what carries the
        // state into later renders.
        root.addView(Button(this).apply {
            updateLabel(this)
            setOnClickListener {
                showMonthOccasions = !showMonthOccasions
                monthDetails.visibility = if (showMonthOccasions) View.VISIBLE else View.GONE
                updateLabel(this)
            }
        })
        root.addView(monthDetails)
        root.addView(caption("یادداشت‌ها و یادآوری‌های ماه", 19f))
        if (monthReminders.isEmpty()) root.addView(caption("یادداشتی ثبت نشده است"))
        // Each month reminder opens the editor for its own date.
        monthReminders.forEach { entry ->
            root.addView(Button(this).apply {
                text = solarLabel(entry.date) + " · " + entryLabel(entry)
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                setOnClickListener { edit(entry.date, entry) }
            })
        }
    }

    /**
     * Builds a dialog with the day's other calendar dates, its occasions and its existing
     * reminders sorted by minute.
     */
    private fun showDay(date: LocalDate) {
        val existing = CalendarReminders.all(this).filter { it.date == date }.sortedBy { it.minute }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(12), 0, dp(12), 0)
        }
        val gy = date.year
        val gm = date.monthValue
        val gd = date.dayOfMonth
        val (hy, hm, hd) = hijri(date)
        content.addView(caption(Persian.digits(
            "میلادی · $gd ${Gregorian.months[gm - 1]} $gy\n" +
                "قمری · $hd ${Hijri.months[hm - 1]} $hy"
        )))
        SolarOccasions.on(date, Prefs(this).hijriOffset).forEach {
            content.addView(caption(it))
        }
        val dialog = AlertDialog.Builder(this).setTitle(solarLabel(date))
            .setView(ScrollView(this).apply { addView(content) })
            .setPositiveButton("یادداشت یا یادآوری جدید") { _, _ -> edit(date, null) }
            .setNegativeButton("بستن", null).show()
        // The reminder buttons are added after show() because their click handler has to dismiss
        // this dialog. The content view is still live, so they appear.
        existing.forEach { entry ->
            content.addView(Button(this).apply {
                text = entryLabel(entry)
                setOnClickListener { dialog.dismiss(); edit(date, entry) }
            })
        }
    }

    private fun showTime(button: Button, value: Int) {
        button.text = "زمان  " + Persian.digits("%02d:%02d".format(value / 60, value % 60))
    }

    /**
     * old == null creates a new entry and otherwise edits old. Saving goes through
     * CalendarReminders and then render().
     */
    private fun edit(date: LocalDate, old: CalendarReminders.Entry?) {
        // A new entry defaults to five minutes from now. LocalTime wraps at midnight, so 23:58
        // gives 00:03, which is minute 3.
        var minute = old?.minute
            ?: LocalTime.now().plusMinutes(5).let { it.hour * 60 + it.minute }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(18), 0, dp(18), dp(8))
        }
        val text = EditText(this).apply {
            hint = "متن یادداشت"
            setText(old?.text.orEmpty())
            filters = arrayOf(InputFilter.LengthFilter(600))
            textDirection = View.TEXT_DIRECTION_RTL
            gravity = Gravity.RIGHT
        }
        content.addView(text)
        // The entry's mode is the spinner index. The checks below treat index 0 as having no alert
        // time.
        val modes = arrayOf("فقط یادداشت", "اعلان نوشتاری", "هشدار صوتی", "ویبره")
        val mode = Spinner(this).apply {
            adapter = ArrayAdapter(this@SolarCalendarActivity, android.R.layout.simple_spinner_dropdown_item, modes)
            setSelection(old?.mode ?: 0)
        }
        content.addView(mode)
        val timeButton = Button(this)
        showTime(timeButton, minute)
        timeButton.setOnClickListener {
            // The 24-hour picker writes back into the captured minute, which the save handler
            // reads later.
            TimePickerDialog(this, { _, hour, chosen ->
                minute = hour * 60 + chosen; showTime(timeButton, minute)
            }, minute / 60, minute % 60, true).show()
        }
        content.addView(timeButton)
        val builder = AlertDialog.Builder(this).setTitle("یادداشت و یادآوری")
            .setView(content).setNegativeButton("انصراف", null)
            .setPositiveButton("ذخیره", null)
        // Delete appears only for existing entries and asks for confirmation first. Removal is by
        // id and is followed by a re-render.
        if (old != null) builder.setNeutralButton("حذف") { _, _ ->
            AlertDialog.Builder(this).setMessage("این یادداشت حذف شود؟")
                .setPositiveButton("حذف") { _, _ -> CalendarReminders.remove(this, old.id); render() }
                .setNegativeButton("انصراف", null).show()
        }
        val dialog = builder.show()
        // getButton only returns the button after the dialog has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val body = text.text.toString().trim()
            if (body.isBlank()) return@setOnClickListener text.setError("متن یادداشت را وارد کنید")
            // An edit keeps the old id, while a new entry gets a random UUID.
            val entry = CalendarReminders.Entry(
                old?.id ?: UUID.randomUUID().toString(), date, body, minute, mode.selectedItemPosition
            )
            // An edit that keeps mode and minute counts as unchanged, so its text can be saved
            // even after its time has passed.
            val unchangedReminder = old?.let {
                it.mode == entry.mode && it.minute == entry.minute
            } ?: false
            // Alerting modes need a future time unless the time is unchanged. Otherwise a toast is
            // shown and nothing is saved.
            if (entry.mode != 0 && !unchangedReminder && entry.time() <= System.currentTimeMillis())
                return@setOnClickListener Toast.makeText(
                    this,
                    "برای یادآوری زمانی در آینده انتخاب کنید",
                    Toast.LENGTH_SHORT
                ).show()
            CalendarReminders.save(this, entry)
            dialog.dismiss(); render()
            // On API 33 and up, alerting entries need the POST_NOTIFICATIONS runtime permission.
            // It is requested after saving, with request code 81.
            if (entry.mode != 0 && Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 81)
        }
    }
}
