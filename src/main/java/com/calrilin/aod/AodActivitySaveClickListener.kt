/*
 * Forwards a click on the custom-clock dialog's save button to the static
 * AodActivity.onCustomSaveClick. It passes along all the widgets, references and flags captured
 * when the dialog was built, and the clicked view is passed last.
 */
package com.calrilin.aod

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import kotlin.jvm.internal.Ref

/**
 * The two IntRef fields are shared mutable holders. Their current element is what the save handler
 * reads at click time, not the value at construction.
 */
class AodActivitySaveClickListener(
    private val parts: Map<CustomClockLayout.Part, CheckBox>,
    private val activity: AodActivity,
    private val focus: CustomClockLayout.Part,
    private val layout: CustomClockLayout,
    private val dates: List<CheckBox>,
    private val dateLayout: Spinner,
    private val digitalLayout: Spinner,
    private val analogSeconds: CheckBox,
    private val unread: CheckBox,
    private val items: List<String>,
    private val index: Int,
    private val input: EditText,
    private val textColor: Ref.IntRef,
    private val backgroundColor: Ref.IntRef,
    private val fontLayout: Spinner,
    private val allParts: Boolean,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        AodActivity.onCustomSaveClick(parts, activity, focus, layout, dates, dateLayout, digitalLayout, analogSeconds, unread, items, index, input, textColor, backgroundColor, fontLayout, allParts, dialog, view)
    }
}
