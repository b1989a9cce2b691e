/*
 * Keeps one channel of a shared colour-channel array in step with a seek bar, and recolours a
 * sample text with the combined colour after each change.
 */
package com.calrilin.aod

import android.widget.SeekBar
import android.widget.TextView

class PickCustomColorSeekListener internal constructor(
    private val channels: IntArray,
    private val index: Int,
    private val sample: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
        // The array is held by reference, so this write is visible to its owner. Android also
        // calls this for programmatic progress changes, because fromUser is not checked.
        channels[index] = value
        sample.setTextColor(AodActivity.pickCustomColorSelected(channels))
    }

    override fun onStartTrackingTouch(bar: SeekBar) {}
    override fun onStopTrackingTouch(bar: SeekBar) {}
}
