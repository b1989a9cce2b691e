package com.calrilin.aod

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration
import java.time.LocalDate
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app).apply { setCity(City("مشهد", 36.2972, 59.6067, "خراسان رضوی")) }
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun alarmFor(cls: Class<*>) = alarms.scheduledAlarms
        .firstOrNull { shadowOf(it.operation).savedIntent.component?.className == cls.name }

    private fun fire(alarm: org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm) {
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun adhanIsArmedAtDhuhrAndStartsTheSound() {
        prefs.adhanMask = Prayers.Slot.DHUHR.bit
        val now = System.currentTimeMillis()
        FajrBeep.scheduleAll(app)
        val expected = (0..1).map { d ->
            Prayers.times(prefs.location(), Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, d) }, prefs).dhuhr
        }.first { it > now }
        val alarm = alarmFor(FajrBeep.AlarmReceiver::class.java)!!
        assertEquals(expected, alarm.triggerAtTime)
        // Slots outside the mask, the rooster and the beep are off, so only this alarm is set.
        assertEquals(1, alarms.scheduledAlarms.size)
        fire(alarm)
        val started = shadowOf(app).nextStartedService
        assertEquals(SoundService::class.java.name, started.component!!.className)
        assertEquals(SoundService.KIND_ADHAN, started.getStringExtra("kind"))
        assertEquals(Prayers.Slot.DHUHR.label, started.getStringExtra("title"))
        assertTrue(started.getBooleanExtra("scheduled", false))
    }

    private fun beep(minutesFromNow: Int): Int {
        prefs.fajrBeep = true
        val fajr = FajrBeep.fajrTimes(app, System.currentTimeMillis()).first()
        val minutes = ((fajr - System.currentTimeMillis()) / 60_000).toInt() + minutesFromNow
        val before = ShadowToneGenerator.getPlayedTones().size
        app.sendBroadcast(Intent(app, BeepReceiver::class.java).putExtra("minutes", minutes))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = alarmFor(BeepReceiver::class.java)
        assertNotNull(next)
        assertTrue(next!!.triggerAtTime > System.currentTimeMillis())
        return ShadowToneGenerator.getPlayedTones().size - before
    }

    @Test
    fun beepNearFajrPlaysAndRearms() = assertEquals(1, beep(0))

    @Test
    fun beepFarFromFajrOnlyRearms() = assertEquals(0, beep(30))

    @Test
    fun reminderAlarmPostsItsNotification() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        CalendarReminders.save(app, CalendarReminders.Entry("r1", LocalDate.now().plusDays(1), "دارو", 600, 1))
        fire(alarmFor(CalendarReminderReceiver::class.java)!!)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("دارو", posted.single().extras.getString("android.text"))
    }

    @Test
    fun quietAfterAdhanSilencesAndRestores() {
        val audio = app.getSystemService(AudioManager::class.java)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        prefs.quietOffsetMinutes = -10
        // Without notification-policy access nothing changes.
        AdhanQuiet.afterPlayback(app)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        val now = System.currentTimeMillis()
        AdhanQuiet.afterPlayback(app)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        val restore = alarmFor(AdhanQuiet.RestoreReceiver::class.java)!!
        assertTrue(restore.triggerAtTime - now in 10 * 60_000L..10 * 60_000L + 5_000)
        fire(restore)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
    }
}
