/*
 * Loads city records once from a tab-separated asset, caches them, and answers every query by
 * scanning that cached list. The queries are provinces, the cities of one province, an exact match
 * and the nearest city to a point. Each query calls all(ctx), so the first caller on any thread
 * does the file read and later callers reuse the result. If nothing parses, the list holds only
 * TEHRAN, so queries never see an empty list. Distances use the haversine formula with a 6371 km
 * Earth radius.
 */
package com.calrilin.aod

import android.content.Context
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * City data service. The full city list lives in assets/cities.tsv
 * (province, name, lat, lon per line). Loaded lazily & cached.
 */
object Cities {

    val SOUQ = City("سوق", 30.8212, 50.4812, "کهگیلویه و بویراحمد")
    val TEHRAN = City("تهران", 35.6893, 51.3896, "تهران")

    // Small legacy list; not used by the asset loader.
    val legacy = listOf(
        City("تهران", 35.6892, 51.3890), City("مشهد", 36.2605, 59.6168),
        City("اصفهان", 32.6546, 51.6680), City("شیراز", 29.5918, 52.5837),
        City("تبریز", 38.0800, 46.2919), City("کرج", 35.8400, 50.9391),
        City("قم", 34.6399, 50.8759), City("اهواز", 31.3183, 48.6706),
        City("کرمانشاه", 34.3142, 47.0650), City("ارومیه", 37.5527, 45.0760),
        City("رشت", 37.2808, 49.5832), City("زاهدان", 29.4963, 60.8629),
        City("همدان", 34.7983, 48.5148), City("کرمان", 30.2839, 57.0834),
        City("یزد", 31.8974, 54.3569), City("اردبیل", 38.2498, 48.2933),
        City("بندرعباس", 27.1832, 56.2666), City("اراک", 34.0954, 49.7013),
        City("زنجان", 36.6736, 48.4787), City("سنندج", 35.3140, 46.9988),
        City("قزوین", 36.2797, 50.0049), City("خرم‌آباد", 33.4878, 48.3558),
        City("گرگان", 36.8456, 54.4393), City("ساری", 36.5633, 53.0601),
        City("بجنورد", 37.4747, 57.3290), City("بوشهر", 28.9234, 50.8203),
        City("بیرجند", 32.8663, 59.2211), City("ایلام", 33.6374, 46.4227),
        City("شهرکرد", 32.3256, 50.8644), City("یاسوج", 30.6682, 51.5880),
        City("سمنان", 35.5729, 53.3971), City("کاشان", 33.9850, 51.4100),
        City("نیشابور", 36.2133, 58.7958), City("سبزوار", 36.2126, 57.6819),
        City("بابل", 36.5513, 52.6789), City("آمل", 36.4697, 52.3507),
        City("دزفول", 32.3830, 48.4000), City("آبادان", 30.3392, 48.3043),
        City("بروجرد", 33.8973, 48.7516), City("ملایر", 34.2969, 48.8235),
        City("ساوه", 35.0213, 50.3566), City("شاهرود", 36.4182, 54.9763),
        City("خوی", 38.5503, 44.9521), City("مراغه", 37.3917, 46.2397),
        City("سیرجان", 29.4520, 55.6810), City("بم", 29.1060, 58.3570),
        City("جیرفت", 28.6751, 57.7372), City("زابل", 31.0287, 61.5012),
        City("چابهار", 25.2919, 60.6430), City("کیش", 26.5333, 53.9833),
        City("لار", 27.6810, 54.3400), City("نجف‌آباد", 32.6324, 51.3650),
    )

    /**
     * Volatile so a thread reading outside the lock sees the fully built list; together with the
     * lock in all() this forms double-checked loading.
     */
    @Volatile private var all: List<City>? = null

    /** All cities across all provinces (parsed from the bundled asset, cached). */
    fun all(ctx: Context): List<City> {
        // Lock-free fast path once the cache is filled.
        all?.let { return it }
        synchronized(this) {
            // Checked again inside the lock because another thread may have finished loading while
            // this one waited.
            all?.let { return it }
            // 1200 is only a sizing hint; the list grows if the asset has more lines.
            val list = ArrayList<City>(1200)
            try {
                ctx.applicationContext.assets.open("cities.tsv")
                    .bufferedReader(Charsets.UTF_8).use { r ->
                        r.lineSequence().forEach { line ->
                            if (line.isBlank() || line.startsWith("#")) return@forEach
                            // Columns are province, name, lat and lon; extra columns are ignored,
                            // and a line with fewer than four is skipped.
                            val p = line.split('\t')
                            if (p.size < 4) return@forEach
                            // A bad coordinate drops just that line rather than aborting the whole
                            // load.
                            val lat = p[2].toDoubleOrNull() ?: return@forEach
                            val lon = p[3].toDoubleOrNull() ?: return@forEach
                            list.add(City(p[1], lat, lon, p[0]))
                        }
                    }
            } catch (_: Exception) { /* asset unreadable → fallback below */ }
            // Reached when the asset is missing, unreadable or every line was rejected.
            if (list.isEmpty()) list.add(TEHRAN)
            // Published only after it is complete and never modified afterwards, so readers can
            // share it without locking.
            all = list
            return list
        }
    }

    /**
     * distinct() keeps first-appearance order, so provinces come out in file order.
     */
    fun provinces(ctx: Context): List<String> =
        all(ctx).map { it.province }.distinct()

    /**
     * Returns an empty list for an unknown province.
     */
    fun of(ctx: Context, province: String): List<City> =
        all(ctx).filter { it.province == province }

    /**
     * With duplicate entries, the first one in file order wins.
     */
    fun find(ctx: Context, province: String, name: String): City? =
        all(ctx).firstOrNull { it.province == province && it.name == name }

    /** Nearest bundled city to the given point; Tehran if there are none. */
    fun nearest(ctx: Context, lat: Double, lon: Double): City =
        all(ctx).minByOrNull { distKm(lat, lon, it.lat, it.lon) } ?: TEHRAN

    /**
     * Haversine great-circle distance. Example: two points 1° of latitude apart on one meridian
     * give dLat = 0.017453 rad and a = sin²(0.0087266) ≈ 7.615e-5, so the result is 6371 × 2 ×
     * 0.0087266 ≈ 111.2 km. coerceIn keeps rounding from pushing a outside [0,1], which would make
     * sqrt or asin return NaN.
     */
    fun distKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                (sin(dLon / 2) * sin(dLon / 2))
        return 6371.0 * 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }
}
