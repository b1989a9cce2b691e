/*
 * Runs on the boot broadcast and re-arms both kinds of alarm, because alarms set before a reboot
 * do not survive it.
 */
package com.calrilin.aod

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Re-arms the Fajr beep and calendar reminders after a reboot. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        FajrBeep.scheduleAll(context.applicationContext)
        CalendarReminders.reschedule(context.applicationContext)
    }
}
