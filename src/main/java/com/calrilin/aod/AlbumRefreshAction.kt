/*
 * Forwards a no-argument callback to the settings activity's refresh.
 */
package com.calrilin.aod

/** Refreshes the settings screen after an album change. */
internal class AlbumRefreshAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.refresh()
    }
}
