/*
 * Handles the beep alarm. goAsync keeps the broadcast alive past onReceive, and on both branches
 * the pending result is finished only after FajrBeep.schedule queues the next alarm.
 */
package com.calrilin.aod

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Plays the Fajr beep when the alarm fires close to a real Fajr time, then
 *  schedules the next one. */
class BeepReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val pending = goAsync()
        val minutes = FajrBeep.minutesOf(intent)
        val now = System.currentTimeMillis()
        // Only ring when it's close to a real Fajr; the chaining reschedule
        // still runs either way.
        val nearFajr = FajrBeep.fajrTimes(app, now - 60 * 60_000)
            .any { t -> val n = t - minutes * 60_000L; now in (n - 60_000L)..(n + 120_000L) }
        // Rescheduling and finish sit in the lambda passed to play, so they wait until play calls
        // it.
        if (Prefs(app).fajrBeep && nearFajr) FajrBeep.play(app, minutes) {
            FajrBeep.schedule(app)
            pending.finish()
        } else {
            FajrBeep.schedule(app)
            pending.finish()
        }
    }
}
