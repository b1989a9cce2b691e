/*
 * Watches the custom-text input field and ticks the TEXT part's checkbox once the user types
 * something, so typed text is shown without a separate tick.
 */
package com.calrilin.aod

import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox

class InputPartWatcher internal constructor(
    private val parts: Map<CustomClockLayout.Part, CheckBox>
) : TextWatcher {
    override fun beforeTextChanged(source: CharSequence?, from: Int, delta: Int, replaced: Int) {}
    override fun afterTextChanged(e: Editable?) {}
    override fun onTextChanged(source: CharSequence?, from: Int, delta: Int, added: Int) {
        // Entering non-blank text ticks the text part's checkbox. Clearing
        // the field back to blank doesn't untick it.
        if (!source.isNullOrBlank()) parts.getValue(CustomClockLayout.Part.TEXT).setChecked(true)
    }
}
