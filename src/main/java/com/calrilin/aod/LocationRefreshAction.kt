/*
 * After a location change, shows the city for the stored location, then refreshes the screen.
 */
package com.calrilin.aod

internal class LocationRefreshAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.showCity(activity.prefs.location())
        activity.refresh()
    }
}
