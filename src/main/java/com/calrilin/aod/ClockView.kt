package com.calrilin.aod

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.Window

/** The always-on clock. */
class ClockView(context: Context) : View(context) {
    val prefs = Prefs(context)
    var editingCustom = false
    fun setOnSkyLevel(listener: (level: Float, powerSaving: Boolean, night: Boolean) -> Unit) {}
    fun reload() {}
    fun start() {}
    fun stop() {}
    fun applyInitialBrightness(window: Window?) {}
    fun hitTest(x: Float, y: Float): String? = null
    fun isAlbumAt(x: Float, y: Float) = false
    fun isEmptyAlbumAt(x: Float, y: Float) = false
    fun cycleStyle() {}
    fun hasAlbumInStyle() = false
    fun handleCustomTouch(event: MotionEvent) {}
    fun customPartAt(x: Float, y: Float): CustomClockLayout.Part? = null
    fun currentCustomLayout(): CustomClockLayout = prefs.customLayout(width > height)
    fun saveCustomOptions(landscape: Boolean) {}
    fun resetCustomLayout(landscape: Boolean) {}
    fun unreadAt(x: Float, y: Float): UnreadNotifications.Badge? = null
    fun startDemo(sunset: Boolean) {}
}
