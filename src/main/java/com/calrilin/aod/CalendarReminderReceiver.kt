/*
 * Target of the alarms that CalendarReminders sets. The reminder id travels in the intent's data
 * URI, so the entry is looked up by it and its notification posted, then the remaining reminders
 * are armed again.
 */
package com.calrilin.aod

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires a calendar reminder. */
class CalendarReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // A reminder removed after its alarm was set is simply skipped.
        intent.data?.schemeSpecificPart?.let { CalendarReminders.get(app, it) }
            ?.let { CalendarReminders.notify(app, it) }
        CalendarReminders.reschedule(app)
    }
}
