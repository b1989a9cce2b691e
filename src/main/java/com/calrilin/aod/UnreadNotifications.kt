package com.calrilin.aod

import android.content.Context
import android.service.notification.NotificationListenerService

/** Unread notification badges. */
class UnreadNotifications : NotificationListenerService() {
    enum class Source(val label: String) { SMS("پیامک"), CALL("تماس") }

    class Badge(val source: Source, val count: Int) {
        fun open(context: Context): Boolean = TODO()
    }
}
