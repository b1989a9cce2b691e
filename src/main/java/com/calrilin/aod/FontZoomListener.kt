/*
 * Turns a pinch gesture into a settings font scale and reapplies it to the visible settings tree.
 */
package com.calrilin.aod

import android.view.ScaleGestureDetector

class FontZoomListener(private val activity: SettingsActivity) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(d: ScaleGestureDetector): Boolean {
        // Multiplies the scale by the gesture factor and clamps the result, so 1.5 × 1.2 = 1.8
        // becomes 1.65.
        activity.fontScale = (activity.fontScale * d.scaleFactor).coerceIn(0.75f, 1.65f)
        val current = activity.settingsRoot
        // When there is no root view, only the stored scale changes.
        if (current != null) activity.scaleSettingsText(current)
        return true // consume the gesture
    }
}
