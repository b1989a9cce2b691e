/*
 * Keeps each reminder as a JSON string in its own preferences file, keyed by id, and pairs each
 * stored entry with one AlarmManager alarm that targets CalendarReminderReceiver. save writes and
 * then schedules, remove deletes and then cancels, and reschedule re-arms every entry that
 * decodes. notify builds a notification channel for each mode and posts the reminder. Mode 0
 * stores an entry with no alarm, and modes 1 to 3 post as text, sound or vibration.
 */
package com.calrilin.aod

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/** One-time personal reminders attached to the Shamsi calendar. */
object CalendarReminders {
    data class Entry(
        val id: String,
        val date: LocalDate,
        val text: String,
        val minute: Int,
        val mode: Int,
    ) {
        /**
         * Adds the minute of the day to local midnight in the device zone, so minute 570 gives
         * 09:30 local time on the entry's date.
         */
        fun time(): Long = date.atStartOfDay().plusMinutes(minute.toLong())
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

        /**
         * The id is not encoded because it is the preferences key; get supplies it back.
         */
        fun encode(): String = JSONObject()
            .put("date", date.toString())
            .put("text", text)
            .put("minute", minute)
            .put("mode", mode)
            .toString()
    }

    private fun store(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("calendar_reminders", Context.MODE_PRIVATE)

    /**
     * A missing key returns null directly. A malformed JSON value, a missing field or a bad date
     * also yields null instead of throwing.
     */
    fun get(ctx: Context, id: String): Entry? = try {
        val raw = store(ctx).getString(id, null) ?: return null
        val json = JSONObject(raw)
        Entry(
            id = id,
            date = LocalDate.parse(json.getString("date")),
            text = json.getString("text"),
            minute = json.getInt("minute"),
            mode = json.getInt("mode"),
        )
    } catch (_: Throwable) {
        null
    }

    /**
     * Entries that fail to decode are dropped from the list without notice.
     */
    fun all(ctx: Context): List<Entry> = store(ctx).all.keys
        .mapNotNull { get(ctx, it) }

    fun save(ctx: Context, entry: Entry) {
        store(ctx).edit().putString(entry.id, entry.encode()).apply()
        schedule(ctx, entry)
    }

    fun remove(ctx: Context, id: String) {
        store(ctx).edit().remove(id).apply()
        val alarm = ctx.getSystemService(AlarmManager::class.java)
        alarm.cancel(alarmIntent(ctx, id))
    }

    fun reschedule(ctx: Context) {
        all(ctx).forEach { schedule(ctx, it) }
    }

    private fun alarmIntent(ctx: Context, id: String): PendingIntent {
        // The id goes into the data URI because request code 0 is shared. Intents that differ only
        // in data still give distinct PendingIntents, so each reminder gets its own alarm slot.
        val intent = Intent(ctx, CalendarReminderReceiver::class.java)
            .setData(Uri.fromParts("clock-reminder", id, null))
        return PendingIntent.getBroadcast(
            ctx,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun schedule(ctx: Context, entry: Entry) {
        val alarm = ctx.getSystemService(AlarmManager::class.java)
        val pending = alarmIntent(ctx, entry.id)
        // Cancelling first means an edited, disabled or now-past entry keeps no stale alarm.
        alarm.cancel(pending)
        if (entry.mode == 0 || entry.time() <= System.currentTimeMillis()) return
        try {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, entry.time(), pending)
        } catch (_: SecurityException) {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, entry.time(), pending)
        }
    }

    fun notify(ctx: Context, entry: Entry) {
        // Posts nothing for modes outside 1..3, or on Android 13+ when notification permission is
        // missing.
        if (entry.mode !in 1..3 ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        ) return
        val manager = ctx.getSystemService(NotificationManager::class.java)
        // There is one channel per mode because a channel's sound and vibration cannot be changed
        // once it is created; later calls with the same id leave those settings as they are.
        val channelId = "calendar_reminder_${entry.mode}"
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
        val name = when (entry.mode) {
            1 -> "یادآوری تقویم · نوشتاری"
            2 -> "یادآوری تقویم · صوتی"
            else -> "یادآوری تقویم · ویبره"
        }
        val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(
                if (entry.mode == 2) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) else null,
                attrs,
            )
            enableVibration(entry.mode == 3)
            // The pattern in milliseconds is no delay, 300 on, 160 off, 300 on.
            if (entry.mode == 3) vibrationPattern = longArrayOf(0, 300, 160, 300)
        }
        manager.createNotificationChannel(channel)
        // The date travels in the data URI, so taps for reminders on different dates stay distinct
        // despite request code 0.
        val open = Intent(ctx, SolarCalendarActivity::class.java)
            .setData(Uri.fromParts("clock-calendar", entry.date.toString(), null))
        val pending = PendingIntent.getActivity(
            ctx,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(ctx, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_today)
            .setContentTitle("یادآوری تقویم")
            .setContentText(entry.text)
            .setStyle(Notification.BigTextStyle().bigText(entry.text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Tagging with the entry id under the fixed id 1 gives each reminder its own notification,
        // and a repeat post for the same id replaces it.
        manager.notify(entry.id, 1, notification)
    }
}
