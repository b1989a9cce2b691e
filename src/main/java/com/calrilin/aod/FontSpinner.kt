/*
 * Adds a spinner listing CustomClockLayout.FONT_NAMES to the options content, with the layout's
 * current font preselected, and returns it.
 */
package com.calrilin.aod

import android.widget.LinearLayout
import android.widget.Spinner

internal class FontSpinner(
    private val layout: CustomClockLayout,
    private val activity: AodActivity,
    private val padding: Int,
    private val content: LinearLayout
) : () -> Spinner {
    override fun invoke(): Spinner {
        // layout.font is used directly as a position in FONT_NAMES.
        return AodActivity.showCustomOptionsChoice(activity, padding, content, "فونت نوشته\u200cها", CustomClockLayout.FONT_NAMES, layout.font)
    }
}
