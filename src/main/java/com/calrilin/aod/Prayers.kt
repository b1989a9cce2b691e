package com.calrilin.aod

import java.util.Calendar
import java.util.TimeZone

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
        fun of(slot: Slot): Long = when (slot) {
            Slot.FAJR -> fajr
            Slot.DHUHR -> dhuhr
            Slot.ASR -> asr
            Slot.MAGHRIB -> maghrib
            Slot.ISHA -> isha
        }
    }

    private const val DAY_MS = 86_400_000L

    /**
     * Times for the local calendar day of [day] at [city], with the settings in [prefs]:
     * Asr by Prefs.asrHanafi; with the shia adhan (adhanMode 1) Maghrib at -4.5° and Isha at -14°,
     * with the sunni one Maghrib at sunset and Isha at -17°.
     */
    fun times(city: City, day: Calendar, prefs: Prefs): Times {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 12, 0)
        }
        // the city's mean solar noon on that date, so SunCalc solves that day's transit
        val anchor = utc.timeInMillis - (city.lon * DAY_MS / 360).toLong()
        val lat = city.lat
        val lon = city.lon
        val noon = SunCalc.noon(anchor, lat, lon)
        val sunrise = SunCalc.sunrise(anchor, lat, lon) ?: noon
        val sunset = SunCalc.sunset(anchor, lat, lon) ?: noon
        val fajr = SunCalc.fajr(anchor, lat, lon) ?: sunrise
        val nextFajr = SunCalc.fajr(anchor + DAY_MS, lat, lon) ?: (fajr + DAY_MS)
        val shia = prefs.adhanMode != 2
        return Times(
            fajr = fajr,
            sunrise = sunrise,
            dhuhr = noon,
            asr = SunCalc.asr(anchor, lat, lon, if (prefs.asrHanafi) 2 else 1) ?: sunset,
            sunset = sunset,
            maghrib = if (shia) SunCalc.sunset(anchor, lat, lon, -4.5) ?: sunset else sunset,
            isha = SunCalc.sunset(anchor, lat, lon, if (shia) -14.0 else -17.0) ?: sunset,
            midnight = sunset + (nextFajr - sunset) / 2,
        )
    }
}
