/*
 * After a GPS update for the adhan, shows the city for the stored location, then refreshes.
 */
package com.calrilin.aod

internal class AdhanGpsRefreshAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.showCity(activity.prefs.location())
        activity.refresh()
    }
}
