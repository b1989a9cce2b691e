/*
 * Adds a two-choice spinner for how the date is laid out to the options content, and returns it.
 */
package com.calrilin.aod

import android.widget.LinearLayout
import android.widget.Spinner

internal class DateRowsSpinner(
    private val layout: CustomClockLayout,
    private val activity: AodActivity,
    private val padding: Int,
    private val content: LinearLayout
) : () -> Spinner {
    override fun invoke(): Spinner {
        // The preselected index mirrors the flag: true selects 1 (each date on its own row), false
        // selects 0.
        return AodActivity.showCustomOptionsChoice(activity, padding, content, "چیدمان تاریخ", arrayOf("یک سطر", "هر تاریخ در یک سطر"), if (layout.dateRows) 1 else 0)
    }
}
