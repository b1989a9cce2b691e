/*
 * The app's notification listener. While the system keeps it connected, it tracks the current
 * notifications of SMS apps, missed calls, messengers and email by key in a process-wide map and
 * broadcasts ACTION_CHANGED whenever that map changes. badges() groups the map by source for the
 * clock, keeping only the sources Prefs enables; when the listener was never granted or has been
 * disconnected the map is empty, so there are no badges.
 */
package com.calrilin.aod

import android.app.ActivityOptions
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** Unread notification badges. */
class UnreadNotifications : NotificationListenerService() {
    enum class Source(val label: String) { SMS("پیامک"), CALL("تماس"), MESSENGER("پیام‌رسان"), EMAIL("ایمیل") }

    /** [latest] is the newest notification of the source; open() uses its content intent or package. */
    class Badge(val source: Source, val count: Int, private val latest: StatusBarNotification? = null) {
        fun open(context: Context): Boolean {
            latest?.notification?.contentIntent?.let { pi ->
                // From Android 14 the app has to lend its own right to start activities to the sender.
                val options = if (Build.VERSION.SDK_INT >= 34) ActivityOptions.makeBasic()
                    .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                    .toBundle() else null
                try { pi.send(context, 0, null, null, null, null, options); return true }
                catch (_: PendingIntent.CanceledException) { }
            }
            // Without a usable content intent, the app that posted the notification is launched.
            val launch = latest?.packageName?.let { context.packageManager.getLaunchIntentForPackage(it) } ?: return false
            return try { context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }
            catch (_: Exception) { false }
        }
    }

    override fun onListenerConnected() {
        synchronized(current) {
            current.clear()
            // Throws when the system has not actually bound the listener; there is then nothing to show.
            try { activeNotifications } catch (_: Exception) { null }?.forEach { sbn -> sourceOf(sbn)?.let { current[sbn.key] = sbn to it } }
        }
        changed()
    }

    override fun onListenerDisconnected() {
        synchronized(current) { current.clear() }
        changed()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val source = sourceOf(sbn)
        val had = synchronized(current) { if (source != null) current.put(sbn.key, sbn to source) else current.remove(sbn.key) }
        if (source != null || had != null) changed()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (synchronized(current) { current.remove(sbn.key) } != null) changed()
    }

    private fun changed() = sendBroadcast(Intent(ACTION_CHANGED).setPackage(packageName))

    /** Null for notifications that are not an unread message or missed call, and for ongoing ones or group summaries. */
    private fun sourceOf(sbn: StatusBarNotification): Source? {
        val n = sbn.notification
        if (sbn.isOngoing || n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return null
        val pkg = sbn.packageName
        return when {
            n.category == Notification.CATEGORY_MISSED_CALL || pkg in DIALERS && n.category != Notification.CATEGORY_CALL -> Source.CALL
            pkg in SMS_APPS || pkg == Telephony.Sms.getDefaultSmsPackage(this) -> Source.SMS
            pkg in MESSENGERS -> Source.MESSENGER
            pkg in EMAIL_APPS || n.category == Notification.CATEGORY_EMAIL -> Source.EMAIL
            else -> null
        }
    }

    companion object {
        const val ACTION_CHANGED = "com.calrilin.aod.UNREAD_CHANGED"

        /** Notification key → the notification and its source, filled only while the listener is connected. */
        private val current = LinkedHashMap<String, Pair<StatusBarNotification, Source>>()

        private val DIALERS = setOf("com.android.dialer", "com.google.android.dialer", "com.samsung.android.dialer",
            "com.android.phone", "com.android.server.telecom", "com.android.incallui", "com.samsung.android.incallui")
        private val SMS_APPS = setOf("com.android.mms", "com.android.messaging", "com.google.android.apps.messaging",
            "com.samsung.android.messaging")
        private val MESSENGERS = setOf("org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram",
            "com.whatsapp", "com.whatsapp.w4b", "ir.eitaa.messenger", "ir.nasim", "ir.resaneh1.iptv", "mobi.mmdt.ottplus",
            "net.iGap")
        private val EMAIL_APPS = setOf("com.google.android.gm", "com.microsoft.office.outlook",
            "com.samsung.android.email.provider", "com.yahoo.mobile.client.android.mail")

        /** One badge per enabled source with current notifications, in Source order. */
        fun badges(context: Context, prefs: Prefs): List<Badge> {
            val bySource = synchronized(current) { current.values.groupBy({ it.second }, { it.first }) }
            return Source.entries.filter { prefs.showsUnread(it) }.mapNotNull { s ->
                bySource[s]?.let { list -> Badge(s, list.size, list.maxByOrNull { it.postTime }) }
            }
        }
    }
}
