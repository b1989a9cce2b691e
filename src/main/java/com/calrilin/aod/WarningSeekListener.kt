/*
 * Relays seek bar changes to the value button, offsetting progress by low.
 */
package com.calrilin.aod

import android.widget.Button
import android.widget.SeekBar

/** Slider updates the value button's text live. */
class WarningSeekListener(private val low: Int, private val change: (Int) -> Unit,
                          private val value: Button, private val label: String) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress starts at 0, so with low 3 and progress 7 the value is 10.
        val v = low + progress
        warningControlDisplay(value, label, v)
        // The button text follows every change, but change runs only for user input.
        if (fromUser) change(v)
    }
    override fun onStartTrackingTouch(bar: SeekBar) {}
    override fun onStopTrackingTouch(bar: SeekBar) {}
}
