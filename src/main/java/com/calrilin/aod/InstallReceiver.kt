/*
 * Handles a package-install status broadcast: a request for user confirmation opens the system
 * confirm screen, success hands off to Updater.openInstalledClock, and any other status shows a
 * toast with the installer's message.
 */
package com.calrilin.aod

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

class InstallReceiver : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status reads as failure and falls to the toast branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm: Intent? = intent.getParcelableExtra(Intent.EXTRA_INTENT)
                confirm?.let {
                    // The start comes from a receiver's context, not an activity, so it needs a
                    // new task; a failed start is dropped.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try { context.startActivity(it) } catch (e: Exception) { /* ignore */ }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> Updater.openInstalledClock(context)
            else -> Toast.makeText(
                context,
                "نصب انجام نشد. " + (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
