package com.calrilin.aod

import android.app.Activity

/** Prayer times and qibla. */
class PrayerActivity : Activity() {
    val linkColor: Int = 0
    fun dp(v: Int): Float = v * resources.displayMetrics.density
}
