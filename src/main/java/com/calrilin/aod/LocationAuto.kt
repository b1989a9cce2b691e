/*
 * Gets one location fix at a time, maps it to the nearest listed city, and saves that city only
 * when it differs. maybeUpdate checks the setting, the busy flag, the five-minute window and
 * permission, picks a provider, then registers a one-shot listener that races a one-minute
 * timeout. Either the fix or the timeout clears busy.
 */
package com.calrilin.aod

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * به‌روزرسانی خودکار موقعیت از GPS/شبکه و تعیین نزدیک‌ترین شهر از فهرست داخلی.
 * تلاش برای گرفتن مکان حداکثر هر ۵ دقیقه یک‌بار انجام می‌شود.
 */
object LocationAuto {

    private const val EVERY_MS = 5 * 60 * 1000L
    private const val TIMEOUT_MS = 60_000L

    /**
     * Set while a request is outstanding so overlapping calls return early.
     */
    @Volatile private var busy = false

    /**
     * اگر شهر خودکار روشن باشد و دست‌کم ۵ دقیقه از آخرین تلاش گذشته باشد،
     * دنبال مکان جدید می‌گردد. در صورت تغییر شهر، آن را ذخیره می‌کند، زمان‌بند
     * فجر را دوباره تنظیم می‌کند و [changed] را (در نخ اصلی) صدا می‌زند.
     */
    @SuppressLint("MissingPermission")
    fun maybeUpdate(ctx: Context, changed: (() -> Unit)? = null) {
        val app = ctx.applicationContext
        val p = Prefs(app)
        if (!p.gpsAuto || busy) return
        val now = System.currentTimeMillis()
        if (now - p.gpsLastTry < EVERY_MS) return
        if (app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        // Stored before any request is made, so an attempt that finds no provider, fails or times
        // out still waits five minutes.
        p.gpsLastTry = now

        val lm = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // Network is preferred and needs only coarse permission; GPS also needs fine permission.
        val provider = when {
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                LocationManager.NETWORK_PROVIDER
            app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                LocationManager.GPS_PROVIDER
            else -> return
        }

        busy = true
        val handler = Handler(Looper.getMainLooper())
        // Declared before the timeout so the runnable can remove the listener assigned below.
        var listener: LocationListener? = null
        val timeout = Runnable {
            listener?.let { try { lm.removeUpdates(it) } catch (e: Exception) {} }
            busy = false
        }
        listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                // Unregisters itself and cancels the timeout, so each request applies at most one
                // fix.
                try { lm.removeUpdates(this) } catch (e: Exception) {}
                handler.removeCallbacks(timeout)
                busy = false
                applyFix(app, loc, changed)
            }
            override fun onProviderDisabled(provider: String) {}
            override fun onProviderEnabled(provider: String) {}
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        try {
            // Zero interval and distance take the first fix; callbacks run on the main looper, so
            // changed runs there too.
            lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            handler.postDelayed(timeout, TIMEOUT_MS)
        } catch (e: Exception) {
            // No timeout was posted, so busy must be cleared here or every later call would return
            // early.
            busy = false
        }
    }

    private fun applyFix(app: Context, l: Location, changed: (() -> Unit)?) {
        val p = Prefs(app)
        // Checked again because the setting may have been switched off while the fix was pending.
        if (!p.gpsAuto) return
        val city = Cities.nearest(app, l.latitude, l.longitude)
        val cur = p.location()
        // A match on both name and province means no change, so nothing is saved or rescheduled.
        if (city.name == cur.name && city.province == cur.province) return
        p.setCity(city)
        FajrBeep.scheduleAll(app)
        changed?.invoke()
    }
}
