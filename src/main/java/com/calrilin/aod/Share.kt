/*
 * Sends share intents through the system chooser, either the app's installer package or a text
 * message with a download link. Both paths catch any exception from starting the chooser and show
 * a long toast instead.
 */
package com.calrilin.aod

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Share actions: the app's own installer apk and a download link. */
object Share {
    /**
     * Must match the authority of the content provider that serves the package file.
     */
    private const val AUTHORITY = "com.calrilin.aod.apk"
    private const val APK_MIME = "application/vnd.android.package-archive"

    /** Share the installer apk from the content provider through the chooser. */
    fun apk(act: Activity) {
        // The URI points into that provider rather than at a file path, so the receiver reads it
        // through the provider.
        val uri = Uri.parse("content://$AUTHORITY/ClockCalrilin.apk")
        val send = Intent(Intent.ACTION_SEND).apply {
            type = APK_MIME
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "برنامهٔ «ساعت همیشه‌روشن»")
            // Both the clip and the read flag are needed for the receiving app to be granted read
            // access to the content URI.
            clipData = ClipData.newRawUri("", uri)    // so the target can read the stream
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If starting the chooser throws, a toast is shown instead of crashing.
        try { act.startActivity(Intent.createChooser(send, "فرستادن برنامه با…")) }
        catch (e: Exception) { Toast.makeText(act, "برنامه‌ای برای فرستادن پیدا نشد", Toast.LENGTH_LONG).show() }
    }

    /** Share the app's description and download link. */
    fun link(act: Activity) {
        // The message is plain text, with the link on its own line.
        val msg = "ساعت همیشه‌روشن (ساعت، اوقات شرعی، قبله‌نما، اذان)" +
                  "\nدانلود: https://drive.example/update/clock-app.apk"
        // The MIME type is plain text, so any text-sharing app can receive it.
        val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, msg) }
        try { act.startActivity(Intent.createChooser(send, "فرستادن لینک با…")) }
        catch (e: Exception) { Toast.makeText(act, "برنامه‌ای برای فرستادن پیدا نشد", Toast.LENGTH_LONG).show() }
    }
}
