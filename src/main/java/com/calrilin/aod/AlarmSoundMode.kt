package com.calrilin.aod

enum class AlarmSoundMode(val label: String, val volume: Float) {
    NORMAL("عادی", 1f);
    fun shouldVibrate(vibrateWithSound: Boolean): Boolean = TODO()
}
