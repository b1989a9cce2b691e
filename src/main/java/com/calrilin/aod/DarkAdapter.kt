/*
 * Adapts a list of strings for a spinner, building each row as a themed TextView. The closed
 * spinner and the open dropdown share one builder, row, and differ only in colour, weight and
 * background. Every row is then passed through the activity's scaleSettingsText, so the font zoom
 * applies to spinner text too.
 */
package com.calrilin.aod

import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

/** Text-only spinner adapter with themed rows. */
class DarkAdapter(
    private val activity: SettingsActivity,
    list: List<String>,
    private val spinner: Spinner,
    /** Highlight the text of the closed spinner. */
    private val green: Boolean,
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, list) {

    /**
     * Builds a new TextView on every call; the view passed in for reuse is not consulted.
     */
    private fun row(pos: Int, closed: Boolean): TextView {
        val tv = TextView(activity); tv.text = getItem(pos)
        tv.textSize = 16f
        tv.maxLines = 2
        // Text runs right to left, and START with CENTER_VERTICAL keeps it vertically centred and
        // anchored to the start edge.
        tv.textDirection = View.TEXT_DIRECTION_RTL
        tv.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        tv.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
        // Closed spinner: highlighted when [green], else ink; dropdown: selected row highlighted,
        // others ink.
        val sel = pos == spinner.getSelectedItemPosition()
        // Each colour choice passes a pair of values through activity.tone, and the selected
        // position is read from the spinner at build time.
        tv.setTextColor(when {
            closed && green -> activity.tone(SettingsActivity.SELECTED_GREEN, 0xFF21602A.toInt())
            closed -> activity.ink
            sel -> activity.tone(SettingsActivity.SELECTED_GREEN, 0xFF21602A.toInt())
            else -> activity.ink
        })
        // Only the closed spinner with green set is drawn in bold.
        if (closed && green) tv.setTypeface(tv.getTypeface(), Typeface.BOLD)
        // A closed row gets colour 0, which is transparent, so the spinner's own background shows
        // through; dropdown rows get a selected or unselected pair from tone.
        tv.setBackgroundColor(if (closed) 0 else if (sel) activity.tone(0xFF263A2A.toInt(), 0xFFE0F0E2.toInt()) else activity.tone(0xFF22222A.toInt(), 0xFFFFFFFF.toInt()))
        return tv
    }
    /**
     * This builds the closed spinner's face, so closed is true.
     */
    override fun getView(pos: Int, cv: View?, parent: ViewGroup): View = row(pos, true).also(activity::scaleSettingsText)
    /**
     * This builds each dropdown row, so closed is false and the selected row is highlighted.
     */
    override fun getDropDownView(pos: Int, cv: View?, parent: ViewGroup): View = row(pos, false).also(activity::scaleSettingsText)
}
