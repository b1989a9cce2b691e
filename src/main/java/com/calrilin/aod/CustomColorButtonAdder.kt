/*
 * Builds a text-colour button and appends it to a dialog's content layout. The chosen colour lives
 * in a shared IntRef, so the picker result flows back to whoever holds it.
 */
package com.calrilin.aod

import android.widget.Button
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class CustomColorButtonAdder(
    private val content: LinearLayout,
    private val activity: AodActivity,
    private val color: Ref.IntRef
) : () -> Unit {
    override fun invoke() {
        // A tap-to-pick colour button; its text shows the current
        // colour and tapping it opens the picker to change it.
        val button = Button(activity)
        button.setText("رنگ متن")
        button.setTextColor(color.element)
        button.setOnClickListener {
            // color.element is read at tap time, so the picker always opens on the most recent
            // choice.
            activity.pickCustomColor(color.element, "رنگ متن") {
                // Writing into the shared IntRef lets other holders of the same reference see the
                // new colour.
                color.element = it
                button.setTextColor(color.element)
            }
        }
        content.addView(button)
    }
}
