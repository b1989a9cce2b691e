/*
 * Adds a labelled checkbox for one bit of an extras bitmask and returns it. The box starts ticked
 * when that bit is set.
 */
package com.calrilin.aod

import android.widget.CheckBox
import android.widget.LinearLayout

internal class ExtraFlagCheckBox(
    private val label: String,
    private val extrasMask: Int,
    private val index: Int,
    private val activity: AodActivity,
    private val content: LinearLayout
) : () -> CheckBox {
    override fun invoke(): CheckBox {
        // Example: a mask of 5 with index 2 gives 5 and 4 = 4, so the box is ticked. With index 1
        // it gives 0, so the box is unticked.
        return AodActivity.showCustomOptionsCheck(activity, content, label, extrasMask and (1 shl index) != 0)
    }
}
