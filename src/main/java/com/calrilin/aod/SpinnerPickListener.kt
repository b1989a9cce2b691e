/*
 * Reports spinner picks only when the position differs from the last one seen.
 */
package com.calrilin.aod

import android.view.View
import android.widget.AdapterView

class SpinnerPickListener(private var cur: Int, private val onPick: (Int) -> Unit) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // Skips a position that is already current, such as the spinner's report of its initial
        // selection, then records it before calling onPick.
        if (pos == cur) return; cur = pos; onPick(pos)
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
