package com.calrilin.aod

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class CalendarAndPrayersTest {
    private fun jalali(d: LocalDate) = Persian.toJalali(d.year, d.monthValue, d.dayOfMonth).toList()

    @Test
    fun jalaliKnownDatesAndEveryDayFollowsTheOneBefore() {
        assertEquals(listOf(1403, 1, 1), jalali(LocalDate.of(2024, 3, 20)))   // Nowruz 1403
        assertEquals(listOf(1402, 12, 29), jalali(LocalDate.of(2024, 3, 19)))
        assertEquals(listOf(1403, 12, 30), jalali(LocalDate.of(2025, 3, 20)))  // 1403 is leap
        assertEquals(listOf(1357, 11, 22), jalali(LocalDate.of(1979, 2, 11)))
        var d = LocalDate.of(1950, 1, 1)
        var prev = jalali(d)
        while (d.year < 2080) {
            d = d.plusDays(1)
            val cur = jalali(d)
            val monthLength = if (prev[1] <= 6) 31 else 30
            val next = when {
                prev[2] < monthLength && !(prev[1] == 12 && prev[2] == 30) -> listOf(prev[0], prev[1], prev[2] + 1)
                prev[1] < 12 -> listOf(prev[0], prev[1] + 1, 1)
                else -> listOf(prev[0] + 1, 1, 1)
            }
            if (cur != next) assertEquals("after $prev", listOf(prev[0] + 1, 1, 1), cur)  // Esfand 29 in a common year
            assertTrue(cur == next || prev[1] == 12 && prev[2] == 29)
            prev = cur
        }
    }

    @Test
    fun persianTextAndSoundModes() {
        assertEquals("۱۴۰۳/۰۱/۰۹ ساعت ۲۳:۵۷", Persian.digits("1403/01/09 ساعت 23:57"))
        assertEquals("جمعه", Persian.weekday(Calendar.FRIDAY))
        assertEquals("شنبه", Persian.weekday(Calendar.SATURDAY))
        assertEquals("اسفند", Persian.months[11])
        assertEquals("دسامبر", Gregorian.months[11])
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        assertEquals(AlarmSoundMode.NORMAL, prefs.alarmSoundMode)
        prefs.alarmSoundMode = AlarmSoundMode.VIBRATE
        assertEquals(AlarmSoundMode.VIBRATE, Prefs(RuntimeEnvironment.getApplication()).alarmSoundMode)
        assertTrue(AlarmSoundMode.VIBRATE.shouldVibrate(false) && AlarmSoundMode.VIBRATE.volume == 0f)
        assertTrue(!AlarmSoundMode.SILENT.shouldVibrate(true) && AlarmSoundMode.NORMAL.shouldVibrate(true))
    }

    @Test
    fun tehranTimesOnNowruz() {
        val tz = TimeZone.getTimeZone("Asia/Tehran")
        val day = Calendar.getInstance(tz).apply { clear(); set(2024, Calendar.MARCH, 20) }
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        val t = Prayers.times(City("تهران", 35.6892, 51.3890), day, prefs)
        fun near(expected: String, ms: Long) {
            val c = Calendar.getInstance(tz).apply { timeInMillis = ms }
            val minutes = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
            val (h, m) = expected.split(":").map(String::toInt)
            assertTrue("$expected vs $minutes", c.get(Calendar.DAY_OF_MONTH) == 20 && abs(minutes - (h * 60 + m)) <= 2)
        }
        // hour angles for declination 0 at 35.69° N; true noon 12:12 (equation of time -7.4 min)
        near("12:12", t.dhuhr); near("06:08", t.sunrise); near("18:16", t.sunset); near("04:44", t.fajr)
        near("15:39", t.asr)
        assertTrue(t.maghrib - t.sunset in 15 * 60_000L..25 * 60_000L)
        assertEquals(t.isha, t.of(Prayers.Slot.ISHA))
        prefs.asrHanafi = true
        prefs.adhanMode = 2
        val sunni = Prayers.times(City("تهران", 35.6892, 51.3890), day, prefs)
        near("16:31", sunni.asr)
        assertEquals(sunni.sunset, sunni.maghrib)
    }
}
