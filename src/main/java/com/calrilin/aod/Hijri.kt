/*
 * Converts a Gregorian date to a Hijri date through a Julian day number using integer arithmetic,
 * then looks up holiday names from a solar month/day plus that Hijri date. holiday reads
 * fromGregorian's [year, month, day] array as h, so that order must stay fixed.
 */
package com.calrilin.aod

/**
 * تبدیل میلادی ← هجری قمری در خود دستگاه (بدون اینترنت) و تعیین مناسبت‌ها.
 */
object Hijri {

    val months = arrayOf(
        "محرم", "صفر", "ربیع‌الاول", "ربیع‌الثانی", "جمادی‌الاول", "جمادی‌الثانی",
        "رجب", "شعبان", "رمضان", "شوال", "ذی‌القعده", "ذی‌الحجه"
    )

    // تعطیل‌های تقویم رسمی (MM*100 + DD)
    private val solar = mapOf(
        101 to "نوروز", 102 to "نوروز", 103 to "نوروز", 104 to "نوروز",
        112 to "روز جمهوری اسلامی",
        113 to "روز طبیعت",
        314 to "رحلت امام خمینی",
        315 to "قیام ۱۵ خرداد",
        1122 to "پیروزی انقلاب اسلامی",
        1229 to "ملی شدن صنعت نفت",
    )
    private val lunar = mapOf(
        109 to "تاسوعا",
        110 to "عاشورا",
        220 to "اربعین",
        228 to "رحلت پیامبر و شهادت امام حسن",
        308 to "شهادت امام حسن عسکری",
        317 to "میلاد پیامبر و امام صادق",
        603 to "شهادت حضرت فاطمه",
        713 to "ولادت امام علی",
        727 to "مبعث",
        815 to "ولادت امام زمان",
        921 to "شهادت امام علی",
        1001 to "عید فطر",
        1002 to "تعطیل عید فطر",
        1025 to "شهادت امام صادق",
        1210 to "عید قربان",
        1218 to "عید غدیر",
    )

    // عدد ژولیوسی روز میلادی (الگوریتم استاندارد)
    private fun jdn(y: Int, m: Int, d: Int): Int {
        // January and February get a = 1 and count as months 11 and 12 of the year before; e.g.
        // 2000-01-01 gives yy = 6799 and mm = 10, and the method returns 2451545.
        val a = (14 - m) / 12
        val yy = y + 4800 - a
        val mm = m + 12 * a - 3
        return d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045
    }

    /** میلادی → هجری قمری. offset: تنظیم تقویم (روز) */
    fun fromGregorian(gy: Int, gm: Int, gd: Int, offset: Int = 0): IntArray {
        // offset shifts the day count before conversion, so +1 moves the result one Hijri day
        // later.
        val day = jdn(gy, gm, gd) + offset
        val cycle = (day - 1937809) / 10631
        val rem = day - 1937808 - cycle * 10631 + 354
        val year = (10985 - rem) / 5316 * (rem * 50 / 17719) + rem / 5670 * (rem * 43 / 15238)
        val dayOfYear = rem - (30 - year) / 15 * (year * 17719 / 50) - year / 16 * (year * 15238 / 43) + 29
        val month = dayOfYear * 24 / 709
        val dayOfMonth = dayOfYear - month * 709 / 24
        return intArrayOf(cycle * 30 + year - 30, month, dayOfMonth)
    }

    /** تعطیلی یک روز (jm = ماه هجری شمسی، jd = روز). اگر تعطیل نبود null. */
    fun holiday(jm: Int, jd: Int, h: IntArray): String? {
        // Solar keys are checked first, so a solar name wins on a day that also matches a lunar
        // key; 1 Farvardin is key 101.
        solar[jm * 100 + jd]?.let { return it }
        lunar[h[1] * 100 + h[2]]?.let { return it }
        // Runs only after the lunar lookup, so day 28 keeps its lunar name and only day 29 or
        // later of month 2 gets this one.
        if (h[1] == 2 && h[2] >= 29) return "شهادت امام رضا" // تقریبی
        return null
    }
}
