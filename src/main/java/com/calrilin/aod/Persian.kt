package com.calrilin.aod

/** Jalali (solar hijri) calendar and Persian text. */
object Persian {
    val months: Array<String> = TODO()
    fun digits(s: String): String = TODO()
    fun weekday(dayOfWeek: Int): String = TODO()
    fun toJalali(gy: Int, gm: Int, gd: Int): IntArray = TODO()
}
