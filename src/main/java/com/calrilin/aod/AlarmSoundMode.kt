package com.calrilin.aod

/** How loud the adhan and the app's alarms sound; stored by name in Prefs.alarmSoundMode. */
enum class AlarmSoundMode(val label: String, val volume: Float) {
    NORMAL("عادی", 1f),
    QUIET("آرام", 0.3f),
    VIBRATE("فقط لرزش", 0f),
    SILENT("بی‌صدا", 0f);

    fun shouldVibrate(vibrateWithSound: Boolean): Boolean = when (this) {
        VIBRATE -> true
        SILENT -> false
        else -> vibrateWithSound
    }
}
