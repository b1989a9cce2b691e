package com.calrilin.aod

/** Gregorian month names in Persian. */
object Gregorian {
    val months: Array<String> = TODO()
}
