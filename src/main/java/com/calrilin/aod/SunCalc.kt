/*
 * Computes sun event times (transit, sunrise, sunset, morning twilight, afternoon shadow time) and
 * sun and moon horizontal positions from epoch milliseconds and latitude/longitude in degrees.
 * Every event method goes through solar(), which picks the transit cycle nearest the anchor and
 * derives declination and transit Julian date. jEvening then solves the hour angle for a target
 * altitude and returns the evening crossing, which sunrise mirrors about transit. Position methods
 * convert the instant to days, build ecliptic coordinates, pass them through ra and decl, and turn
 * them into altitude and azimuth with sidereal time.
 */
package com.calrilin.aod

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

/**
 * Low-precision astronomical formulas for the sun's daily events and the
 * sun's and moon's positions.
 *
 * The solar events take a [noonMs] anchor and are solved for the solar
 * transit nearest to it: sunrise is the morning side, sunset the evening
 * side of that transit.
 */
object SunCalc {

    private const val RAD = PI / 180.0
    private const val DAY_MS = 86_400_000.0
    private const val J0 = 0.0009
    /**
     * Julian dates of the Unix epoch and of J2000; toDays and fromJulian shift by their
     * difference, so the two must stay inverse.
     */
    private const val J1970 = 2440588.0
    private const val J2000 = 2451545.0
    private const val OBLIQUITY = 23.4397 * RAD

    /** Standard -0.833 deg refraction correction (sunrise/sunset). */
    const val SUNRISE_ALT = -0.833

    /** Fajr twilight depression angle. */
    const val FAJR_ALT = -17.7

    fun sunrise(noonMs: Long, lat: Double, lon: Double, altDeg: Double = SUNRISE_ALT): Long? {
        val d = solar(noonMs, lat, lon)
        val j = jEvening(d, altDeg) ?: return null
        // Reflects the evening crossing about transit: with transit at 12:10 and the evening
        // crossing at 18:40, the result is 05:40.
        return fromJulian(d.jNoon - (j - d.jNoon))
    }

    /**
     * Null when cosH falls outside [-1, 1], as in polar day or night.
     */
    fun sunset(noonMs: Long, lat: Double, lon: Double, altDeg: Double = SUNRISE_ALT): Long? {
        val d = solar(noonMs, lat, lon)
        return jEvening(d, altDeg)?.let(::fromJulian)
    }

    fun noon(noonMs: Long, lat: Double, lon: Double): Long = fromJulian(solar(noonMs, lat, lon).jNoon)

    /**
     * Fajr: the morning twilight event, when the sun is [FAJR_ALT] degrees
     * below the horizon before sunrise.
     */
    fun fajr(noonMs: Long, lat: Double, lon: Double): Long? =
        sunrise(noonMs, lat, lon, FAJR_ALT)

    /**
     * Asr: when the shadow of a vertical object equals [factor] times the
     * object's length plus its shadow at solar noon.
     */
    fun asr(noonMs: Long, lat: Double, lon: Double, factor: Int = 1): Long? {
        val d = solar(noonMs, lat, lon)
        // the sun's altitude where the shadow is F times the object's height plus the noon shadow
        val shadowAlt = atan(1.0 / (factor + tan(abs(d.phi - d.dec))))
        // shadowAlt is in radians, but jEvening expects degrees. With factor 1 and a 45° noon
        // zenith distance, tan is 1 and atan(1/2) gives about 26.57°.
        return jEvening(d, shadowAlt / RAD)?.let(::fromJulian)
    }

    // ---- sun position (alt/az only) -----------------------------------

    class SunPos(val alt: Double, val az: Double)

    fun sunPosition(ms: Long, lat: Double, lon: Double): SunPos {
        val d = toDays(ms)
        val m = RAD * (357.5291 + 0.98560028 * d)
        val c = RAD * (1.9148 * sin(m) + 0.0200 * sin(2 * m) + 0.0003 * sin(3 * m))
        val l = m + c + RAD * 102.9372 + PI
        val dec = decl(l, 0.0)
        val ra = ra(l, 0.0)
        /**
         * Adding lon makes east longitudes positive. h is the hour angle:
         * sidereal time minus right ascension.
         */
        val h = RAD * (280.16 + 360.9856235 * d) + lon * RAD - ra
        val phi = lat * RAD
        val alt = asin(sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(h))
        /**
         * Measured from south toward west, like the Moon az field.
         */
        val az = atan2(sin(h), cos(h) * sin(phi) - tan(dec) * cos(phi))
        return SunPos(
            alt = alt / RAD,
            az = az / RAD,
        )
    }

    // ---- moon (alt/az, phase, illuminated fraction) -------------------

    class Moon(
        val alt: Double,        // degrees
        val az: Double,         // degrees (0 = south, toward west)
        val phase: Double,      // 0..1 lunar cycle (0 new, 0.25 first qtr, 0.5 full)
        val fraction: Double,   // 0..1 illuminated fraction
    )

    fun moon(ms: Long, lat: Double, lon: Double): Moon {
        val d = toDays(ms)
        val l0 = RAD * (218.316 + 13.176396 * d)
        val m = RAD * (134.963 + 13.064993 * d)
        val f = RAD * (93.272 + 13.229350 * d)

        /** The longitude correction is a sine of the anomaly m; slRad and bRad are in radians. */
        val slRad = 0.10976375665792339
        val l = l0 + slRad * sin(m)
        val bRad = 0.08950048404226922
        val bt = bRad * sin(f)
        /**
         * Distance in km, so it can be compared with sDist when computing the phase angle.
         */
        val r = 385001.0 - 20905.0 * cos(m) // km

        val ra = ra(l, bt)
        val dec = decl(l, bt)
        val phi = lat * RAD
        val h = RAD * (280.16 + 360.9856235 * d) + lon * RAD - ra
        val altRaw = asin(sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(h))
        // atmospheric refraction correction (altitude clamped at the horizon)
        val h0 = if (altRaw < 0) 0.0 else altRaw
        /**
         * Below the horizon h0 is 0, so the correction is a fixed offset rather than growing
         * without bound near tan of a negative angle.
         */
        val altDeg = (altRaw + 0.0002967 / tan(h0 + 0.00312536 / (h0 + 0.08901179))) / RAD
        val az = atan2(sin(h), cos(h) * sin(phi) - tan(dec) * cos(phi))

        // phase: elongation of the sun from the moon
        val msAnom = RAD * (357.5291 + 0.98560028 * d)
        val c = RAD * (1.9148 * sin(msAnom) + 0.02 * sin(2 * msAnom) + 0.0003 * sin(3 * msAnom))
        val sl = msAnom + c + RAD * 102.9372 + PI
        val sdec = decl(sl, 0.0)
        val sra = ra(sl, 0.0)
        val sDist = 149598000.0
        val dPsi = acos(sin(sdec) * sin(dec) + cos(sdec) * cos(dec) * cos(sra - ra))
        /**
         * At conjunction dPsi is 0 and r - sDist is negative, so phi2 is π and fraction is 0. At
         * opposition phi2 is 0 and fraction is 1.
         */
        val phi2 = atan2(sin(dPsi) * sDist, r - cos(dPsi) * sDist)
        val inc = atan2(cos(sdec) * sin(sra - ra), sin(sdec) * cos(dec) - cos(sdec) * sin(dec) * cos(sra - ra))
        val fraction = (1 + cos(phi2)) / 2
        // phase 0..1 (new -> first quarter -> full -> last quarter -> new)
        val phase = 0.5 + (0.5 * phi2 * (if (inc < 0) -1 else 1)) / PI
        return Moon(
            alt = altDeg,
            az = az / RAD,
            phase = phase,
            fraction = fraction,
        )
    }

    // ---- internals ----------------------------------------------------

    private class Solar(val jNoon: Double, val dec: Double, val n: Double, val lw: Double, val phi: Double, val m: Double, val l: Double)

    /**
     * Milliseconds to days relative to J2000; the 0.5 shift is part of the Julian date conversion,
     * undone in fromJulian.
     */
    private fun toDays(ms: Long) = ms / DAY_MS - 0.5 + J1970 - J2000

    /**
     * Rounds to the nearest millisecond.
     */
    private fun fromJulian(j: Double): Long = ((j + 0.5 - J1970) * DAY_MS).roundToLong()

    private fun solar(noonMs: Long, lat: Double, lon: Double): Solar {
        val lw = -lon * RAD
        val phi = lat * RAD
        val d = toDays(noonMs)
        // Rounding selects the transit cycle nearest the anchor, so an anchor more than half a day
        // from the wanted transit yields a neighbouring day.
        val n = Math.round(d - J0 - lw / (2 * PI)).toDouble()
        val ds = J0 + lw / (2 * PI) + n
        val m = RAD * (357.5291 + 0.98560028 * ds)
        val c = RAD * (1.9148 * sin(m) + 0.0200 * sin(2 * m) + 0.0003 * sin(3 * m))
        val l = m + c + RAD * 102.9372 + PI
        val dec = asin(sin(OBLIQUITY) * sin(l))
        // The sine terms shift mean transit to true transit. jEvening repeats them, so its result
        // is jNoon plus a fraction of a day.
        val jNoon = J2000 + ds + 0.0053 * sin(m) - 0.0069 * sin(2 * l)
        return Solar(jNoon, dec, n, lw, phi, m, l)
    }

    private fun decl(l: Double, b: Double) = asin(sin(b) * cos(OBLIQUITY) + cos(b) * sin(OBLIQUITY) * sin(l))

    private fun ra(l: Double, b: Double) = atan2(sin(l) * cos(OBLIQUITY) - tan(b) * sin(OBLIQUITY), cos(l))

    /** The evening-side Julian for altitude [alt0]; null if the sun never reaches it (polar). */
    private fun jEvening(s: Solar, alt0: Double): Double? {
        // Hour angle at which the sun's altitude equals alt0; values outside [-1, 1] mean the
        // altitude is never reached that day.
        val cosH = (sin(alt0 * RAD) - sin(s.phi) * sin(s.dec)) / (cos(s.phi) * cos(s.dec))
        if (cosH < -1 || cosH > 1) return null
        val h = acos(cosH)
        // An hour angle of 90° adds 0.25 day, so the crossing is six hours after transit.
        return J0 + (h + s.lw) / (2 * PI) + s.n + J2000 + 0.0053 * sin(s.m) - 0.0069 * sin(2 * s.l)
    }
}
