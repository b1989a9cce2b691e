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
    private val part: CustomClockLayout.Part,
    private val layout: CustomClockLayout,
    private val checks: List<CheckBox>,
    private val spinner: Spinner,
    private val secondSpinner: Spinner,
    private val checkbox: CheckBox,
    private val checkbox2: CheckBox,
    private val items: List<String>,
    private val index: Int,
    private val input: EditText,
    private val colorRef: Ref.IntRef,
    private val backgroundRef: Ref.IntRef,
    private val choiceSpinner: Spinner,
    private val enabled: Boolean,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        AodActivity.onCustomSaveClick(parts, activity, part, layout, checks, spinner, secondSpinner, checkbox, checkbox2, items, index, input, colorRef, backgroundRef, choiceSpinner, enabled, dialog, view)
    }
}
