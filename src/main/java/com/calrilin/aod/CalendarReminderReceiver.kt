package com.calrilin.aod

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires a calendar reminder. */
class CalendarReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
