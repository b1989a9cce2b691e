/*
 * Handles a save result by storing the target URI and reporting failures, or successes when asked.
 */
package com.calrilin.aod

import android.net.Uri
import android.widget.Toast
import kotlin.jvm.internal.Ref

/** Save album result: remember the URI when allowed and report the outcome. */
internal class SaveAlbumResult(
    private val canRemember: Ref.BooleanRef,
    private val activity: SettingsActivity,
    private val uri: Uri,
    private val announceSuccess: Boolean
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // The URI is stored only on success, and canRemember is read at call time, so the caller
        // can still change it after construction.
        if (ok && canRemember.element) activity.prefs.albumBackupUri = uri.toString()
        // A failure always shows a toast, while a success shows one only when announceSuccess is true.
        if (announceSuccess || !ok) Toast.makeText(activity, if (ok) "آلبوم ذخیره شد" else "ذخیره\u0654 آلبوم ناموفق بود", Toast.LENGTH_LONG).show()
    }
}
