/*
 * Adds a two-choice spinner for whether the hour and minute share a row, and returns it for later
 * reading.
 */
package com.calrilin.aod

import android.widget.LinearLayout
import android.widget.Spinner

internal class StackedDigitalSpinner(
    private val layout: CustomClockLayout,
    private val activity: AodActivity,
    private val padding: Int,
    private val content: LinearLayout
) : () -> Spinner {
    override fun invoke(): Spinner {
        // Index 1 (hour above, minute below) is selected when stackedDigital is true; otherwise
        // index 0 is selected.
        return AodActivity.showCustomOptionsChoice(activity, padding, content, "چیدمان ساعت و دقیقه", arrayOf("در یک سطر", "ساعت بالا\u060c دقیقه پایین"), if (layout.stackedDigital) 1 else 0)
    }
}
