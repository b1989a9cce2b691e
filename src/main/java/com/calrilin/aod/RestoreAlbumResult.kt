/*
 * Handles the result of an album restore, where n is the number of items read.
 */
package com.calrilin.aod

import android.widget.Toast

internal class RestoreAlbumResult(private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(n: Int) {
        // Clears the saved backup URI before recreating the switch state and refreshing, so the
        // refresh sees the cleared value. A count of zero or below shows the long failure toast
        // instead.
        if (n > 0) { activity.prefs.albumBackupUri = ""; activity.recreateAlbumSwitchState(); activity.refresh(); Toast.makeText(activity, "آلبوم انتخاب شد", Toast.LENGTH_SHORT).show() } else Toast.makeText(activity, "فایل آلبوم قابل خواندن نیست", Toast.LENGTH_LONG).show()
    }
}
