/*
 * Arms the app's alarms at the user's city: an adhan at each prayer time in Prefs.adhanMask, the
 * rooster before sunrise and the chain of Fajr warning beeps. Every alarm has a fixed request code,
 * so arming again replaces it and a switched-off alarm is cancelled. AlarmReceiver plays the adhan
 * or rooster and re-arms everything, so the next day's alarm follows; BeepReceiver plays a beep and
 * calls schedule for the next one.
 */
package com.calrilin.aod

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import java.util.Calendar

/** Schedules the adhan, rooster and Fajr warning alarms. */
object FajrBeep {
    private const val EXTRA_MINUTES = "minutes"
    private const val EXTRA_KIND = "kind"
    private const val EXTRA_TITLE = "title"
    private const val BEEP_MS = 700
    // Request codes: the slots use their ordinal, the rooster and the beep sit past them.
    private const val CODE_ROOSTER = 100
    private const val CODE_BEEP = 101

    fun scheduleAll(context: Context) {
        val app = context.applicationContext
        val p = Prefs(app)
        val now = System.currentTimeMillis()
        // Times are computed only for alarms that are on, so with everything off Prayers is not
        // called at all.
        val days = HashMap<Int, Prayers.Times>()
        val next = { pick: (Prayers.Times) -> Long ->
            (0..2).asSequence().map { pick(days.getOrPut(it) { timesOn(p, now, it) }) }
                .firstOrNull { it > now }
        }
        for (slot in Prayers.Slot.entries) {
            val pending = alarmIntent(app, slot.ordinal, SoundService.KIND_ADHAN, slot.label)
            val at = if (p.adhanMask and slot.bit != 0) next { it.of(slot) } else null
            arm(app, pending, at)
        }
        val rooster = alarmIntent(app, CODE_ROOSTER, SoundService.KIND_ROOSTER, "زنگ طلوع")
        arm(app, rooster, if (p.rooster) next { it.sunrise - p.roosterMinutes * 60_000L } else null)
        schedule(app)
    }

    /** Arms the next warning beep: every interval minutes from the warning minutes down to 1. */
    fun schedule(context: Context) {
        val app = context.applicationContext
        val p = Prefs(app)
        val now = System.currentTimeMillis()
        var at: Long? = null
        var minutes = 0
        if (p.fajrBeep) {
            val steps = (p.fajrWarningMinutes downTo 1 step p.fajrWarningInterval).toList()
            for (fajr in fajrTimes(app, now)) {
                // Steps run from the earliest beep to the latest, so the first one after now wins.
                val m = steps.firstOrNull { fajr - it * 60_000L > now } ?: continue
                at = fajr - m * 60_000L
                minutes = m
                break
            }
        }
        val intent = Intent(app, BeepReceiver::class.java).putExtra(EXTRA_MINUTES, minutes)
        val pending = PendingIntent.getBroadcast(app, CODE_BEEP, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        arm(app, pending, at)
    }

    fun minutesOf(intent: Intent): Int = intent.getIntExtra(EXTRA_MINUTES, 0)

    /** Fajr of the day of [fromMillis] and of the two days after it, keeping those after it. */
    fun fajrTimes(context: Context, fromMillis: Long): List<Long> {
        val p = Prefs(context)
        return (0..2).map { timesOn(p, fromMillis, it).fajr }
            .filter { it > fromMillis }
    }

    /** A short alarm-stream beep at the volume of Prefs.alarmSoundMode; done runs once it ends. */
    fun play(context: Context, minutes: Int, done: () -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        val volume = (Prefs(context).alarmSoundMode.volume * ToneGenerator.MAX_VOLUME).toInt()
        val tone = if (volume > 0) try {
            ToneGenerator(AudioManager.STREAM_ALARM, volume)
        } catch (e: Exception) {
            null
        } else null
        if (tone == null || !tone.startTone(ToneGenerator.TONE_PROP_BEEP2, BEEP_MS)) {
            tone?.release()
            handler.post(done)
            return
        }
        handler.postDelayed({ tone.release(); done() }, BEEP_MS + 100L)
    }

    private fun timesOn(p: Prefs, millis: Long, dayOffset: Int): Prayers.Times =
        Prayers.times(p.location(), Calendar.getInstance().apply {
            timeInMillis = millis
            add(Calendar.DAY_OF_MONTH, dayOffset)
        }, p)

    private fun alarmIntent(ctx: Context, code: Int, kind: String, title: String): PendingIntent =
        PendingIntent.getBroadcast(ctx, code,
            Intent(ctx, AlarmReceiver::class.java).putExtra(EXTRA_KIND, kind).putExtra(EXTRA_TITLE, title),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Sets [pending] at [at], or cancels it when [at] is null. */
    private fun arm(ctx: Context, pending: PendingIntent, at: Long?) {
        val alarm = ctx.getSystemService(AlarmManager::class.java)
        alarm.cancel(pending)
        if (at == null) return
        try {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        } catch (_: SecurityException) {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    /** Fires for the adhan and rooster alarms: starts the sound, then arms the next day's alarm. */
    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val kind = intent.getStringExtra(EXTRA_KIND) ?: return
            SoundService.start(context, kind, intent.getStringExtra(EXTRA_TITLE) ?: "", scheduled = true)
            scheduleAll(context)
        }
    }
}
