/*
 * Relays seek bar changes by offsetting the zero-based progress by minV to get the real value.
 */
package com.calrilin.aod

import android.widget.SeekBar
import android.widget.TextView

class SeekChangeListener(private val minV: Int, private val onChange: (Int) -> Unit,
                         private val tv: TextView, private val format: (Int) -> String,
                         private val label: String, private val unit: String) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar?, p: Int, fromUser: Boolean) {
        // Updates the label on every change, including programmatic ones, so with minV 5 and
        // progress 10 it shows 15.
        seekShow(tv, format, label, unit, minV + p)
        // Only user drags reach onChange, so setting the progress in code does not trigger the
        // callback.
        if (fromUser) onChange(p + minV)
    }
    override fun onStartTrackingTouch(s: SeekBar?) {}
    override fun onStopTrackingTouch(s: SeekBar?) {}
}
