/*
 * Turns a Gregorian date into a Jalali year, month and day, and supplies the Persian month names,
 * weekday names and digits used for display; nothing here keeps state.
 */
package com.calrilin.aod

/** Jalali (solar hijri) calendar and Persian text. */
object Persian {
    val months = arrayOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    )

    // Calendar.DAY_OF_WEEK: 1 = یکشنبه ... 7 = شنبه
    private val weekdays = arrayOf("یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه")

    fun digits(s: String): String = buildString {
        // Only ASCII digits are mapped, each by its offset from '0', so "12:05" becomes "۱۲:۰۵"
        // and every other character passes through unchanged.
        for (c in s) append(if (c in '0'..'9') '۰' + (c - '0') else c)
    }

    fun weekday(dayOfWeek: Int): String = weekdays[(dayOfWeek - 1).mod(7)]

    /** [year, month, day] of the Jalali date; the 33-year leap cycle holds for 1210–1634 (1831–2255). */
    fun toJalali(gy: Int, gm: Int, gd: Int): IntArray {
        val before = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        val gy2 = if (gm > 2) gy + 1 else gy
        var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + before[gm - 1]
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            jy += (days - 1) / 365
            days = (days - 1) % 365
        }
        // The first six months have 31 days: days 185 gives month 6, day 31, and days 186 starts
        // month 7 on day 1.
        return if (days < 186) intArrayOf(jy, 1 + days / 31, 1 + days % 31)
        else intArrayOf(jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30)
    }
}
