/*
 * Robolectric tests that post notifications into the UnreadNotifications listener service through
 * its shadow and read the per-source counts UnreadNotifications.badges gives with Prefs. They
 * cover which posts count, the per-source switch in Prefs, removal, opening a badge's content
 * intent, and disconnection.
 */
package com.calrilin.aod

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import com.calrilin.aod.UnreadNotifications.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnreadNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val service = Robolectric.setupService(UnreadNotifications::class.java)

    /**
     * Every test notification has a content intent for SolarCalendarActivity, so opening a badge
     * shows up as that activity starting.
     */
    private fun note(category: String?, ongoing: Boolean = false) = Notification.Builder(app, "c")
        .setSmallIcon(android.R.drawable.sym_def_app_icon).setCategory(category).setOngoing(ongoing)
        .setContentIntent(PendingIntent.getActivity(app, 0, Intent(app, SolarCalendarActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)).build()

    /**
     * The shadow adds the notification to the active list and returns its key; the service is then
     * handed that same active notification.
     */
    private fun post(pkg: String, id: Int, n: Notification) {
        val key = shadowOf(service).addActiveNotification(pkg, id, n)
        service.onNotificationPosted(service.activeNotifications.first { it.key == key })
    }

    private fun badges() = UnreadNotifications.badges(app, prefs).map { it.source to it.count }

    @Test
    fun smsAndMissedCallGiveOneBadgeEachUntilRemovedOrTurnedOff() {
        service.onListenerConnected()
        post("com.google.android.apps.messaging", 1, note(Notification.CATEGORY_MESSAGE))
        post("com.google.android.dialer", 2, note(Notification.CATEGORY_MISSED_CALL))
        post("com.google.android.dialer", 3, note(Notification.CATEGORY_CALL, ongoing = true))  // a call in progress
        // Three posts give two badges: the ongoing call does not count.
        assertEquals(listOf(Source.SMS to 1, Source.CALL to 1), badges())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == UnreadNotifications.ACTION_CHANGED })

        prefs.setShowsUnread(Source.CALL, false)
        assertEquals(listOf(Source.SMS to 1), badges())

        // Cancelled before onNotificationRemoved, so it is already gone from the active list when
        // the service reacts.
        val sms = service.activeNotifications.first { it.id == 1 }
        service.cancelNotification(sms.key)
        service.onNotificationRemoved(sms)
        assertEquals(emptyList<Any>(), badges())
    }

    @Test
    fun badgeOpensItsContentIntentAndNothingIsLeftAfterDisconnect() {
        service.onListenerConnected()
        post("org.telegram.messenger", 1, note(null))
        prefs.setShowsUnread(Source.MESSENGER, true)
        assertTrue(UnreadNotifications.badges(app, prefs).single().open(app))
        assertEquals(SolarCalendarActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        service.onListenerDisconnected()
        assertEquals(emptyList<Any>(), badges())
    }
}
