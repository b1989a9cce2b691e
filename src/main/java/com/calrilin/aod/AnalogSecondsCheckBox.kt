/*
 * Adds the analog seconds-hand checkbox to the options content and returns it, so the caller can
 * read its state later.
 */
package com.calrilin.aod

import android.widget.CheckBox
import android.widget.LinearLayout

internal class AnalogSecondsCheckBox(
    private val layout: CustomClockLayout,
    private val prefs: Prefs,
    private val activity: AodActivity,
    private val content: LinearLayout
) : () -> CheckBox {
    override fun invoke(): CheckBox {
        // A null per-layout analogSeconds falls back to the global preference.
        return AodActivity.showCustomOptionsCheck(activity, content, "نمایش عقربه\u0654 ثانیه", layout.analogSeconds ?: prefs.analogSeconds)
    }
}
