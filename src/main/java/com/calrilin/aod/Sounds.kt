/*
 * Starts an alarm-usage vibration and returns the Vibrator so the caller can cancel it later, or
 * returns null when there is no vibrator or vibrate throws.
 */
package com.calrilin.aod

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

fun vibrateAlarm(ctx: Context, effect: VibrationEffect): Vibrator? {
    // API 31 and above take the default vibrator from VibratorManager. Older versions ask for
    // Vibrator directly.
    val vibrator = if (Build.VERSION.SDK_INT >= 31) {
        ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        ctx.getSystemService(Vibrator::class.java)
    } ?: return null
    if (!vibrator.hasVibrator()) return null
    return try {
        // API 33 and above tag the effect with VibrationAttributes alarm usage, while earlier
        // versions pass AudioAttributes with alarm usage.
        if (Build.VERSION.SDK_INT >= 33) {
            vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(
                effect,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build(),
            )
        }
        vibrator
    } catch (e: Exception) {
        null
    }
}
