/*
 * Converts between Gregorian dates and solar calendar dates using Persian.toJalali.
 */
package com.calrilin.aod

import java.time.LocalDate

object SolarCalendarDates {
    /**
     * Returns the year, month and day in that order, matching the comparison in firstDay.
     */
    fun solar(date: LocalDate): IntArray = Persian.toJalali(date.year, date.monthValue, date.dayOfMonth)

    fun firstDay(year: Int, month: Int): LocalDate {
        // Start at March 19 of the matching Gregorian year and scan up to 370 days
        // for the first day of the requested solar month.
        val start = LocalDate.of(year + 621, 3, 19)
        // For example, year 1403 scans forward from 2024-03-19 and returns the first day whose
        // conversion equals 1403, month, 1.
        repeat(370) { i ->
            val d = start.plusDays(i.toLong())
            if (solar(d).contentEquals(intArrayOf(year, month, 1))) return d
        }
        // Throws IllegalStateException when no day in the window matches, for example a month
        // outside the converter's range.
        error("تاریخ شمسی نامعتبر")
    }
}
