/*
 * Adds a checkbox labelled with a clock part's label and returns it. It starts ticked when the
 * layout currently shows that part.
 */
package com.calrilin.aod

import android.widget.CheckBox
import android.widget.LinearLayout

internal class PartCheckBox(
    private val part: CustomClockLayout.Part,
    private val layout: CustomClockLayout,
    private val activity: AodActivity,
    private val content: LinearLayout
) : () -> CheckBox {
    override fun invoke(): CheckBox {
        return AodActivity.showCustomOptionsCheck(activity, content, part.label, layout.visible(part))
    }
}
