package com.calrilin.aod

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Schedules the adhan, rooster and Fajr warning alarms. */
object FajrBeep {
    fun scheduleAll(context: Context) {}
    fun schedule(context: Context) {}
    fun minutesOf(intent: Intent): Int = TODO()
    fun fajrTimes(context: Context, fromMillis: Long): List<Long> = TODO()
    fun play(context: Context, minutes: Int, done: () -> Unit) {}

    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {}
    }
}
