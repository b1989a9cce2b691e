package com.calrilin.aod

import java.util.Calendar

/** Prayer times of a city on a day. */
object Prayers {
    enum class Slot(val bit: Int, val label: String) {
        FAJR(1, "اذان صبح"), DHUHR(2, "اذان ظهر"), ASR(4, "عصر"), MAGHRIB(8, "اذان مغرب"), ISHA(16, "عشا")
    }

    /** Epoch millis of each time; sunrise and sunset for the sky, midnight the shar'i midnight. */
    class Times(
        val fajr: Long, val sunrise: Long, val dhuhr: Long, val asr: Long,
        val sunset: Long, val maghrib: Long, val isha: Long, val midnight: Long
    ) {
        fun of(slot: Slot): Long = TODO()
    }

    /** Times for the local calendar day of [day] at [city], with the settings in [prefs]. */
    fun times(city: City, day: Calendar, prefs: Prefs): Times = TODO()
}
