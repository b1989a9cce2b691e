/*
 * Turns orientation-sensor events into a smoothed heading measured from true north and calls
 * onChange when that heading moves noticeably. start computes the declination for a location and
 * registers either the rotation-vector sensor or the accelerometer and magnetometer pair.
 * onSensorChanged fills a rotation matrix, takes the azimuth, adds the declination and the display
 * rotation, averages the result as a unit vector and throttles notifications. stop unregisters and
 * clears the filter, so the next start seeds it again from scratch.
 */
package com.calrilin.aod

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Tilt-compensated compass via the rotation-vector sensor when available;
 * falls back to accel+magnetometer. Reports magnetic north plus the geomagnetic
 * declination so the result is TRUE north, adjusted for display rotation.
 * Heading is low-pass smoothed with circular wrap-around.
 */
class Compass(private val ctx: Context, private val onChange: () -> Unit) : SensorEventListener {

    /**
     * Null when there is no sensor service; available is then false and start returns without
     * registering anything.
     */
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val rotationSensor = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accelSensor = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magSensor = sm?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    /**
     * Mirrors the branch choice in start: the rotation vector alone, or both the accelerometer and
     * the magnetometer.
     */
    val available: Boolean get() = rotationSensor != null || (accelSensor != null && magSensor != null)

    /**
     * Degrees in [0, 360) clockwise from true north; null until the first usable event and after
     * stop without keepHeading.
     */
    var heading: Float? = null
        private set

    /** Updates the declination for the given location, then registers the sensors.
     *  Calling while already running only updates the declination (does NOT reset
     *  the heading or filter state). */
    fun start(lat: Double, lon: Double) {
        // Recomputed on every call, even while running; the altitude is fixed at 1000 m, and any
        // failure leaves the heading magnetic (declination 0).
        declination = try {
            GeomagneticField(lat.toFloat(), lon.toFloat(), 1000f, System.currentTimeMillis()).declination
        } catch (_: Exception) { 0f }
        if (running) return
        val s = sm ?: return
        running = true
        when {
            // Only one branch registers, so the two sensor paths never feed the same matrix at
            // once.
            rotationSensor != null -> s.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI)
            accelSensor != null && magSensor != null -> {
                s.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_UI)
                s.registerListener(this, magSensor, SensorManager.SENSOR_DELAY_UI)
            }
            else -> running = false
        }
    }

    /** Stop listening. Pass keepHeading=true to pause the sensors but
     *  preserve the last measured heading. */
    fun stop(keepHeading: Boolean = false) {
        // When not running, only the heading is cleared, and only if keepHeading is false.
        if (!running) { if (!keepHeading) heading = null; return }
        running = false
        sm?.unregisterListener(this)
        if (!keepHeading) heading = null
        lastNotified = Float.NaN
        // Zeroing sx and sy makes the next event seed the filter instead of blending with a stale
        // direction.
        gravity = null; geomag = null; sx = 0f; sy = 0f
    }

    private var declination = 0f
    /**
     * Components of the smoothed heading as a unit vector.
     */
    private var sx = 0f; private var sy = 0f
    /**
     * NaN means nothing has been notified yet, which forces the first notification.
     */
    private var lastNotified = Float.NaN
    private var running = false
    /**
     * Shared by both paths: written directly from the rotation vector or by getRotationMatrix from
     * gravity and geomag.
     */
    private val rm = FloatArray(9)
    private val orient = FloatArray(3)
    private var gravity: FloatArray? = null
    private var geomag: FloatArray? = null
    // Time of the last onChange notification; used to throttle UI updates.
    private var lastNotifyAt = 0L

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> SensorManager.getRotationMatrixFromVector(rm, e.values)
            // Returns without updating the heading until both readings exist and a matrix can be
            // built.
            Sensor.TYPE_ACCELEROMETER -> { gravity = e.values.clone(); if (!fromAccMag()) return }
            Sensor.TYPE_MAGNETIC_FIELD -> { geomag = e.values.clone(); if (!fromAccMag()) return }
            else -> return
        }
        SensorManager.getOrientation(rm, orient)
        // The azimuth in degrees can be negative. Example: azimuth −170°, declination 4° and
        // rotation 90° give −76; adding 360 gives 284 and % 360 gives 284.
        val trueHeading = ((Math.toDegrees(orient[0].toDouble()).toFloat() + declination +
                displayRotation()) % 360f + 360f) % 360f
        // Circular smoothing (avoids snapping across 0°)
        val rad = Math.toRadians(trueHeading.toDouble())
        // Both values are zero only after construction or a reset, so the first heading equals the
        // first reading.
        if (sx == 0f && sy == 0f) { sx = cos(rad).toFloat(); sy = sin(rad).toFloat() }
        val k = 0.15f
        // An exponential average with k = 0.15 on the vector rather than the angle, so 359° and 1°
        // average near 0° instead of 180°.
        sx += (cos(rad).toFloat() - sx) * k
        sy += (sin(rad).toFloat() - sy) * k
        // atan2 yields (−180, 180]; adding 360 and taking % 360 maps the result into [0, 360).
        heading = (Math.toDegrees(Math.atan2(sy.toDouble(), sx.toDouble())).toFloat() + 360f) % 360f
        // Notify only on a change of more than 1°, and at most about every 60 ms.
        val now = System.currentTimeMillis()
        val h = heading ?: return
        // Shortest angular difference. Example: h = 2 and lastNotified = 358 give (2 − 358 + 540)
        // % 360 = 184, and 184 − 180 = 4.
        val d = if (lastNotified.isNaN()) 999f
                else abs(((h - lastNotified + 540f) % 360f) - 180f)
        // A change that arrives within 60 ms of the last notification is dropped; a later event
        // reports it if the heading is still more than 1° away.
        if (d > 1f && now - lastNotifyAt > 60) { lastNotified = h; lastNotifyAt = now; onChange() }
    }

    private fun fromAccMag(): Boolean {
        val g = gravity ?: return false; val m = geomag ?: return false
        // Returns false when no matrix can be built, so onSensorChanged skips that event.
        return SensorManager.getRotationMatrix(rm, null, g, m)
    }

    /**
     * Screen rotation in degrees added to the azimuth; any failure counts as 0.
     */
    private fun displayRotation(): Float {
        return try {
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            @Suppress("DEPRECATION") when (wm.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90f; Surface.ROTATION_180 -> 180f; Surface.ROTATION_270 -> 270f; else -> 0f
            }
        } catch (_: Exception) { 0f }
    }

    /** Called when the magnetometer or rotation vector reports unreliable or low accuracy. */
    var onLowAccuracy: (() -> Unit)? = null

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (sensor?.type != Sensor.TYPE_ACCELEROMETER && accuracy in
            SensorManager.SENSOR_STATUS_UNRELIABLE..SensorManager.SENSOR_STATUS_ACCURACY_LOW) onLowAccuracy?.invoke()
    }
}
