/*
 * Checks a published JSON release entry against the installed version code, offers an update
 * dialog, and downloads, verifies and installs a newer APK through a PackageInstaller session.
 * Network work runs on plain threads; every result is posted back through the main-thread handler,
 * which alone touches the shared flags and fields. The host activity calls resume() and pause() so
 * that results can be shown on whichever activity is in front, or held until one returns. A
 * download blocks further checks and offers until it has finished or failed. Whether the install
 * succeeded is reported by broadcast, not by this code.
 */
package com.calrilin.aod

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException
import org.json.JSONObject

/**
 * Compares the installed version against aod.json on the update server and
 * downloads and installs a newer APK in-app.
 */
object Updater {

    private const val BASE = "https://drive.clock-updates.example/update/"
    private const val JSON_URL = BASE + "aod.json"

    /**
     * Also the name the APK is written under inside the install session. The JSON's default "apk"
     * value is a different name.
     */
    private const val APK_NAME = "clock-app.apk"

    /**
     * Public, and also used by the manual-download button in the error dialog.
     */
    const val DOWNLOAD_URL = BASE + APK_NAME

    /**
     * Set as the action of the broadcast intent that the install session reports its status to.
     */
    private const val ACTION_STATUS = "com.calrilin.aod.INSTALL_STATUS"

    /**
     * Workers post here so that foreground, deferred, pendingInstall and the three flags are only
     * ever changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // Weak so a finished activity is never held; a result that lands while no
    // activity is in front waits in [deferred]. Always accessed on the main thread.
    private var foreground: WeakReference<Activity> = WeakReference(null)
    /**
     * Holds only the latest undelivered result; a newer check overwrites an older one.
     */
    private var deferred: Pair<Fetch, Boolean>? = null // (result, wasManual)
    /** The update offer on screen, if any. Always accessed on the main thread. */
    private var offerDialog: AlertDialog? = null
    /** An install waiting for the "unknown sources" permission. */
    private var pendingInstall: Info? = null

    private const val UPDATE_CHANNEL = "clock_update"
    /**
     * Used as the notification ID, the cancel ID and the PendingIntent request code, so every post
     * replaces the previous one.
     */
    private const val INSTALLED_NOTIFICATION = 8401
    private var checking = false // a check is in flight
    private var manualRequested = false // a "tap to check now" is waiting its turn
    /**
     * Set before the download thread starts and cleared only in its final main-thread post, so
     * check() and offer() stay blocked through download, validation and commit.
     */
    private var busy = false // a download/install is in flight

    /** One release entry as published in aod.json. */
    class Info(val code: Long, val name: String, val apk: String, val notes: String)

    /** Version text wrapped in an LTR isolate so it lays out correctly inside a Persian line. */
    fun displayVersion(name: String): String {
        /**
         * Only the first hyphen is wrapped in left-to-right marks, so "2.1-beta-3" changes between
         * "1" and "beta" only.
         */
        val dashed = name.replaceFirst("-", "\u200e - \u200e") // weak → digits stay LTR
        return "\u2066${Persian.digits(dashed)}\u2069"
    }

    /**
     * Returns 0 when the lookup fails, so any positive published code then counts as newer in
     * present().
     */
    fun currentCode(ctx: Context): Long = try {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    } catch (e: Exception) { 0 }

    /** versionName of the build actually running; empty on failure. */
    fun currentName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

    /** Posts an "updated" notification (when allowed) and reopens the clock. */
    fun openInstalledClock(context: Context) {
        // NEW_TASK lets this start from a non-activity context; CLEAR_TOP brings an existing
        // AodActivity forward instead of stacking another.
        val intent = Intent(context, AodActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val nm = context.getSystemService(NotificationManager::class.java)
        // Below API 33 only the app-level notification switch is checked; from 33 the
        // POST_NOTIFICATIONS runtime grant is also needed.
        val canNotify = nm?.areNotificationsEnabled() == true &&
            (Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED)
        if (nm != null && canNotify) {
            // Any failure here only loses the notification; the launch below is still attempted.
            runCatching {
                nm.createNotificationChannel(NotificationChannel(UPDATE_CHANNEL,
                    "به‌روزرسانی ساعت", NotificationManager.IMPORTANCE_DEFAULT))
                // UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
                // request code instead of reusing stale ones.
                val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                val pending = PendingIntent.getActivity(context, INSTALLED_NOTIFICATION,
                    intent, pendingFlags)
                nm.notify(INSTALLED_NOTIFICATION, Notification.Builder(context, UPDATE_CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("ساعت همیشه‌روشن به‌روز شد")
                    .setContentText("برای باز کردن ساعت لمس کنید")
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .build())
            }
        }
        // Best effort only: if the launch is blocked, the notification above remains.
        runCatching { context.startActivity(intent) }
    }

    fun clearInstalledNotification(context: Context) {
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(INSTALLED_NOTIFICATION)
    }

    /**
     * Each return in fetchOnce() sets exactly one of info and error.
     */
    private class Fetch(val info: Info?, val error: String?)

    /**
     * Blocking network call; only reached from the worker thread in check().
     */
    private fun fetchOnce(): Fetch {
        var conn: HttpURLConnection? = null
        // Cache-busted on every attempt so a fresh release is seen at once.
        val busted = "$JSON_URL?t=${System.currentTimeMillis()}"
        return try {
            conn = (URL(busted).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12000
                readTimeout = 15000
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
            }
            val code = conn.responseCode
            // The response body is read only on 200; every other code becomes a user-facing
            // message built from the status.
            if (code != 200) {
                // Say what went wrong.
                val why = when (code) {
                    404 -> "اطلاعات نسخهٔ جدید هنوز روی سایت نمونه در دسترس نیست."
                    403 -> "سایت نمونه اجازهٔ دریافت اطلاعات نسخه را نداد (کد ۴۰۳)."
                    in 500..599 -> "سرور خطا داد (کد ${Persian.digits(code.toString())})."
                    else -> "سرور پاسخ نامعمول داد (کد ${Persian.digits(code.toString())})."
                }
                return Fetch(null, why)
            }
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            // A missing or non-numeric version_code throws JSONException, which ends in the
            // corrupt-file message below, as does a zero or negative value.
            val versionCode = obj.getLong("version_code")
            if (versionCode <= 0) throw JSONException("Invalid version_code")

            // A relative "apk" resolves against BASE; only https URLs with a host are accepted.
            val base = URL(BASE)
            // A relative value such as "aod.apk" resolves to BASE plus that name; an absolute
            // value replaces the base. An absolute http URL fails the check below and is reported
            // as a corrupt file.
            val apkUrl = URL(base, obj.optString("apk", "aod.apk"))
            if (apkUrl.protocol != "https" || apkUrl.host.isBlank()) {
                throw JSONException("Invalid APK URL")
            }

            Fetch(Info(
                code = versionCode,
                name = obj.optString("version_name").ifBlank { versionCode.toString() },
                apk = apkUrl.toExternalForm(),
                notes = obj.optString("notes", "")
            ), null)
        } catch (e: UnknownHostException) {
            Fetch(null, "نشانی سرور پیدا نشد. اینترنت گوشی وصل است؟")
        } catch (e: SocketTimeoutException) {
            Fetch(null, "سرور جواب نداد (زمان تمام شد). اگر VPN روشن است خاموش کنید و دوباره امتحان کنید.")
        } catch (e: ConnectException) {
            Fetch(null, "اتصال به سرور رد شد. اگر VPN روشن است خاموش کنید و دوباره امتحان کنید.")
        } catch (e: SSLException) {
            Fetch(null, "مشکل گواهی امنیتی (SSL) سرور: ${e.message ?: ""}\n" +
                "گواهی سرور باید کامل (همراه گواهی میانی) و معتبر باشد.")
        } catch (e: JSONException) {
            Fetch(null, "فایل aod.json روی سرور خراب است یا صفحهٔ دیگری به‌جایش برمی‌گردد.")
        } catch (e: Exception) {
            Fetch(null, "خطا: ${e.javaClass.simpleName} ${e.message ?: ""}")
        } finally {
            // Also runs after the early return for a non-200 code.
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /** One retry after a short pause when the first attempt fails. */
    private fun fetch(): Fetch {
        val first = fetchOnce()
        if (first.info != null) return first
        // An interrupt is swallowed, so the retry still runs, just sooner.
        try { Thread.sleep(1500) } catch (_: InterruptedException) {}
        return fetchOnce()
    }

    fun check(act: Activity, manual: Boolean = false) {
        // While a download is running, even a manual check is dropped, with no toast.
        if (busy) return
        if (manual) {
            manualRequested = true
            Toast.makeText(act, "در حال بررسی به‌روزرسانی…", Toast.LENGTH_SHORT).show()
        }
        // The in-flight check owns the manual flag and presents when it lands.
        if (checking) return
        checking = true
        Thread {
            val fetched = fetch()
            main.post {
                checking = false
                val wasManual = manualRequested
                manualRequested = false
                // This may be a different activity than act, since resume() replaces the handle
                // whenever an activity comes to the front.
                val showing = foreground.get()
                // A finishing or destroyed activity is treated as absent, so the result waits for
                // the next resume().
                if (showing != null && !showing.isFinishing && !showing.isDestroyed) {
                    present(showing, fetched, wasManual)
                } else {
                    deferred = fetched to wasManual
                }
            }
        }.start()
    }

    private fun present(act: Activity, r: Fetch, manual: Boolean) {
        val info = r.info
        // Automatic checks fail silently; only a manual check shows the error dialog.
        if (info == null) {
            if (manual) showError(act, r.error ?: "")
            return
        }
        val local = currentCode(act)
        // With published code 42 and installed 41 the offer opens; with 42 and 42 only a manual
        // check shows the up-to-date toast.
        if (info.code > local) {
            offer(act, info)
        } else if (manual) {
            Toast.makeText(act, "نسخهٔ شما به‌روز است ✓", Toast.LENGTH_SHORT).show()
        }
    }

    /** Resumes a permission-gated install, or flushes a result that landed while no activity was in front. */
    fun resume(act: Activity): Boolean {
        foreground = WeakReference(act)
        val install = pendingInstall
        pendingInstall = null
        // A waiting install takes priority and leaves any deferred result for a later resume. If
        // the permission is still off, the waiting install is dropped, yet true is returned.
        if (install != null) {
            if (act.packageManager.canRequestPackageInstalls()) install(act, install)
            return true
        }
        val pending = deferred ?: return false
        deferred = null
        present(act, pending.first, pending.second)
        return true
    }

    /** Clear an exited activity's weak handle and dismiss its offer dialog. */
    fun pause(act: Activity) {
        // The identity check keeps a late pause of an older activity from clearing the handle of
        // one that has already resumed.
        if (foreground.get() !== act) return
        foreground.clear()
        // Dismissing fires the dismiss listener set in offer(), which clears offerDialog.
        offerDialog?.dismiss()
    }

    /** Explains a failed manual check and offers to open the server files in a browser. */
    private fun showError(act: Activity, why: String) {
        // Both buttons hand a URL to an external viewer; if nothing can open it, the tap does
        // nothing.
        AlertDialog.Builder(act)
            .setTitle("اتصال به سرور به‌روزرسانی برقرار نشد")
            .setMessage(why + "\n\n" +
                "نشانی: $JSON_URL\n\n" +
                "برای آزمایش، «باز کردن در مرورگر» را بزنید: اگر در مرورگر هم باز نشد، " +
                "مشکل از سرور یا اینترنت است.")
            .setPositiveButton("باز کردن در مرورگر") { _, _ ->
                try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(JSON_URL))) }
                catch (e: Exception) { /* no browser handler */ }
            }
            .setNeutralButton("دریافت دستی APK") { _, _ ->
                try { act.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(DOWNLOAD_URL))) }
                catch (e: Exception) { /* no browser handler */ }
            }
            .setNegativeButton("بستن", null)
            .show()
    }

    private fun offer(act: Activity, info: Info) {
        // Only one offer at a time; offerDialog is cleared again only by its dismiss listener.
        if (offerDialog != null || busy) return // already on screen / install in flight
        val current = displayVersion(currentName(act))
        val newer = displayVersion(info.name)
        val body = "نسخهٔ جدید «ساعت همیشه‌روشن» آماده است.\n\n" +
            "نسخهٔ شما: $current\nنسخهٔ جدید: $newer" +
            if (info.notes.isNotBlank()) "\n\n${info.notes}" else ""
        offerDialog = AlertDialog.Builder(act)
            .setTitle("⬆ به‌روزرسانی")
            .setMessage(body)
            .setPositiveButton("دانلود و نصب") { _, _ -> install(act, info) }
            .setNeutralButton("دانلود از سایت") { _, _ ->
                try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apk))) }
                catch (e: Exception) {
                    Toast.makeText(act, "مرورگر برای دریافت فایل در دسترس نیست",
                        Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("بعداً", null)
            .setOnDismissListener { offerDialog = null }
            .show()
    }

    private fun install(act: Activity, info: Info) {
        // The permission is checked before busy, so a missing grant always sends the user to
        // settings, and resume() calls install() again on return.
        if (!act.packageManager.canRequestPackageInstalls()) {
            // Remembered so resume() continues once the permission is granted.
            pendingInstall = info
            Toast.makeText(act,
                "یک بار اجازهٔ «نصب برنامه‌های ناشناس» را برای این اپ روشن کنید و برگردید",
                Toast.LENGTH_LONG).show()
            try {
                act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + act.packageName)))
            } catch (e: Exception) {
                // If settings cannot be opened there is nothing to resume, so the stored install
                // is discarded.
                pendingInstall = null
                Toast.makeText(act,
                    "تنظیمات نصب باز نشد. می‌توانید APK را از سایت دریافت کنید.",
                    Toast.LENGTH_LONG).show()
            }
            return
        }
        if (busy) return
        busy = true
        val dialog = AlertDialog.Builder(act)
            .setTitle("در حال دریافت نسخهٔ جدید")
            .setMessage("۰٪")
            .setCancelable(false)
            .show()
        // The worker uses the application context for the file, validation, install and toast, so
        // these still work if the activity finishes meanwhile.
        val app = act.applicationContext
        Thread {
            var error: String? = null
            var file: File? = null
            try {
                // A unique name in the cache dir, such as update-123.apk. The finally below
                // deletes it even on success, which is after requestInstall() has already copied
                // the bytes into the session.
                file = File.createTempFile("update-", ".apk", app.cacheDir)
                download(info, file) { pct ->
                    main.post { dialog.setMessage(Persian.digits(pct.toString()) + "٪") }
                }
                validateApk(app, file, info)
                requestInstall(app, file)
            } catch (e: Exception) {
                // Success shows nothing here, because the install outcome arrives by broadcast.
                error = e.message ?: e.javaClass.simpleName
            } finally {
                file?.delete()
            }
            main.post {
                busy = false
                // A failed dismiss is ignored so that the error toast below is still shown.
                try { dialog.dismiss() } catch (_: Exception) {}
                if (error != null) {
                    Toast.makeText(app, "دریافت نسخهٔ جدید ناموفق بود: $error",
                        Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /** Streams the APK into [file], reporting whole-percent progress when the length is known. */
    private fun download(info: Info, file: File, progress: (Int) -> Unit) {
        // For apk ".../aod.apk" and code 42 this requests ".../aod.apk?v=42"; an existing query
        // gets "&v=42" added.
        val uri = Uri.parse(info.apk).buildUpon()
            .appendQueryParameter("v", info.code.toString())
            .build()
        val conn = URL(uri.toString()).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.useCaches = false
            // Without compression, Content-Length matches the bytes actually read, which the
            // progress and completeness checks depend on.
            conn.setRequestProperty("Accept-Encoding", "identity")
            val code = conn.responseCode
            // This is the Kotlin standard check(), not this object's check(); a 404 throws
            // IllegalStateException("HTTP 404"), and that message reaches the toast.
            check(code == 200) { "HTTP $code" }
            // When this is -1 (length unknown) there is no progress and no length check.
            val total = conn.contentLengthLong
            BufferedOutputStream(FileOutputStream(file)).use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(65536)
                    var last = -1
                    var done = 0L
                    while (true) {
                        val read = input.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                        done += read
                        if (total > 0) {
                            // The Long multiply avoids overflow. For example, done 3,276,800 of
                            // total 6,553,600 gives 50. Only changed values are reported, so at
                            // most 101 posts are made. The clamp holds if more bytes arrive than
                            // announced.
                            val pct = (100 * done / total).toInt().coerceIn(0, 100)
                            if (pct != last) {
                                progress(pct)
                                last = pct
                            }
                        }
                    }
                    // Catches a stream that ended early without an error.
                    if (total > 0 && done != total) {
                        throw IllegalStateException("فایل APK کامل دریافت نشد")
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /** The downloaded APK must be this app, exactly the announced version, and newer than the installed one. */
    private fun validateApk(app: Context, file: File, info: Info) {
        // Null when the file is not a parsable APK.
        val archive = app.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            ?: throw IllegalStateException("فایل دریافتی APK معتبر نیست")
        val version = if (Build.VERSION.SDK_INT >= 28) {
            archive.longVersionCode
        } else {
            archive.versionCode.toLong()
        }
        // With installed 41 and announced 42, an archive coded 42 passes, while one coded 43 is
        // rejected even though it is newer.
        if (archive.packageName != app.packageName ||
            version != info.code || version <= currentCode(app)) {
            throw IllegalStateException("فایل APK با نسخهٔ اعلام‌شده در سایت مطابقت ندارد")
        }
    }

    /** Hands the APK to PackageInstaller; the result arrives at [InstallReceiver]. */
    private fun requestInstall(app: Context, file: File) {
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Ties the session to this package, so staged APKs for another package make the install
        // fail.
        params.setAppPackageName(app.packageName)
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite(APK_NAME, 0, file.length()).use { out ->
                    FileInputStream(file).use { it.copyTo(out) }
                    // Flushes the staged bytes to disk before the session is committed.
                    session.fsync(out)
                }
                // From API 31 the mutable flag lets the installer add status extras to the
                // broadcast intent. Using sessionId as the request code gives each session its own
                // PendingIntent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                session.commit(PendingIntent.getBroadcast(app, sessionId,
                    Intent(app, InstallReceiver::class.java).setAction(ACTION_STATUS),
                    flags).intentSender)
            }
        } catch (e: Exception) {
            // Abandoning frees the half-written session. The rethrow lets install() show the
            // failure toast.
            try { installer.abandonSession(sessionId) } catch (_: Exception) {}
            throw e
        }
    }
}
