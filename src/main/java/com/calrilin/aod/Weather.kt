/*
 * Keeps the current weather and a daily forecast for one location in a private SharedPreferences
 * file, fills that cache from the Open-Meteo forecast API on a background thread, and shows it in
 * a dialog. get and forecast only read the cache. get also starts refresh when the cache is stale
 * or belongs to another location, so the first call after a move returns null and later calls see
 * the new data. Every stored value is tagged with a key made from the coordinates rounded to two
 * decimals, and both readers ignore data whose tag differs. showDialog reads both once and maps
 * raw codes through kind to the labels of desc and the icons of emoji.
 */
package com.calrilin.aod

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * آب‌وهوای کنونی + پیش‌بینی ۷ روز، از Open-Meteo.
 * آن‌لاین می‌گیرد و در حافظه نگه می‌دارد؛ نبودن اینترنت = «ندارد»، برنامه بی‌صدا می‌ماند.
 */
object Weather {

    const val CLEAR  = 0   // آفتابی صاف
    const val PARTLY = 1   // نیمه‌ابری
    const val CLOUDY = 2   // ابری
    const val FOG    = 3   // مه
    const val RAIN   = 4   // باران/بارانی
    const val SNOW   = 5   // برف
    const val STORM  = 6   // رعدوبرق

    /** یک روز برای پیش‌بینی هفتگی (اعداد میلادی برای نگاشت تقویم شمسی). */
    class Day(val y: Int, val m: Int, val d: Int,
              val code: Int, val max: Double, val min: Double)

    /**
     * Snapshot read from the cache: code is the raw API weather code, not a kind value, and at is
     * the wall-clock millis when the fetch was stored.
     */
    class Now(val code: Int, val temp: Double, val day: Boolean, val at: Long)

    private const val REFRESH_MS = 30L * 60_000   // هر ۳۰ دقیقه
    private const val RETRY_MS   = 5L * 60_000    // تلاش مجدد حداکثر هر ۵ دقیقه
    private const val MAX_AGE_MS = 3L * 3600_000  // داده بیشتر از ۳ ساعت = «ندارد»

    /**
     * busy blocks a second fetch while a thread is running; lastTry records the start of the
     * latest attempt, successful or not, so a failure is retried no sooner than RETRY_MS later.
     */
    @Volatile private var busy = false
    @Volatile private var lastTry = 0L

    /**
     * Locale.US keeps a dot separator, and rounding to two decimals turns 12.3456, 6.7891 into
     * "12.35,6.79", so nearby coordinates share one cache.
     */
    private fun key(lat: Double, lon: Double): String = "%.2f,%.2f".format(Locale.US, lat, lon)

    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences("weather", Context.MODE_PRIVATE)

    /** مقدار فعلی. اگر کش قدیمی یا خالی یا از شهر دیگر باشد = null؛ و اگر قدیمی باشد تازه‌سازی پس‌زمینه شروع می‌شود. */
    fun get(ctx: Context, lat: Double, lon: Double): Now? {
        val s = sp(ctx)
        val now = System.currentTimeMillis()
        val sameCity = s.getString("key", "") == key(lat, lon)
        // A different location counts as never fetched, so the staleness test below always fires
        // for it.
        val at = if (sameCity) s.getLong("at", 0L) else 0L
        // Refreshes when the data is older than 30 minutes, or when this location has no daily
        // block; refresh itself drops the call if a fetch is running or one started under five
        // minutes ago.
        if ((now - at > REFRESH_MS) || (sameCity && !s.contains("daily"))) refresh(ctx.applicationContext, lat, lon)
        // Between 30 minutes and 3 hours old, the cached values are still returned while the
        // refresh runs; after 3 hours, or for another location, the caller gets null.
        if (!sameCity || at == 0L || now - at > MAX_AGE_MS) return null
        return Now(s.getInt("code", CLEAR), s.getFloat("temp", 0f).toDouble(),
            s.getBoolean("day", true), at)
    }

    /** پیش‌بینی ۷ روز از امروز به بعد، از کش. */
    fun forecast(ctx: Context, lat: Double, lon: Double): List<Day> {
        val s = sp(ctx)
        // A cache from another location yields no rows rather than wrong ones.
        if (s.getString("key", "") != key(lat, lon)) return emptyList()
        val raw = s.getString("daily", null) ?: return emptyList()
        // Malformed JSON or a non-numeric date part throws and yields an empty list rather than a
        // partial one.
        return try {
            val o = JSONObject(raw)
            val dates = o.getJSONArray("time"); val codes = o.getJSONArray("weather_code")
            val maxs = o.getJSONArray("temperature_2m_max"); val mins = o.getJSONArray("temperature_2m_min")
            val cal = Calendar.getInstance()
            // Packs the device date as yyyymmdd in one int so dates compare numerically; the 9th
            // of March contributes 309. Calendar months are zero-based, hence the +1.
            val todayKey = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH)
            val out = ArrayList<Day>()
            for (i in 0 until dates.length()) {
                val parts = dates.getString(i).split("-")
                if (parts.size != 3) continue
                val y = parts[0].toInt(); val m = parts[1].toInt(); val d = parts[2].toInt()
                if (y * 10000 + m * 100 + d < todayKey) continue   // روزهای گذشته را نگذار
                // Missing array entries default to code 0 and 0 degrees.
                out.add(Day(y, m, d, codes.optInt(i, 0), maxs.optDouble(i, 0.0), mins.optDouble(i, 0.0)))
            }
            // The request asks for eight days, so dropping one past entry still leaves seven.
            out.take(7)
        } catch (e: Exception) { emptyList() }
    }

    private fun refresh(app: Context, lat: Double, lon: Double) {
        val now = System.currentTimeMillis()
        // Both checks run on the caller's thread, before the worker is started.
        if (busy || now - lastTry < RETRY_MS) return
        busy = true; lastTry = now
        Thread {
            try {
                val url = ("https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f" +
                        "&current=temperature_2m,weather_code,is_day" +
                        "&daily=weather_code,temperature_2m_max,temperature_2m_min" +
                        "&forecast_days=8&timezone=auto").format(Locale.US, lat, lon)
                (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000; readTimeout = 15_000
                    // On any other status nothing is written, the old cache stays, and the attempt
                    // still counts in lastTry.
                    if (responseCode == 200) {
                        val body = inputStream.bufferedReader().use { it.readText() }
                        val root = JSONObject(body)
                        val c = root.getJSONObject("current")
                        // key and at are written in one edit, so a reader never sees a new
                        // timestamp paired with another location's key.
                        val ed = sp(app).edit()
                            .putString("key", key(lat, lon))
                            .putLong("at", System.currentTimeMillis())
                            .putInt("code", c.optInt("weather_code", 0))
                            .putFloat("temp", c.optDouble("temperature_2m", 0.0).toFloat())
                            .putBoolean("day", c.optInt("is_day", 1) == 1)
                        // The daily object is stored as raw JSON text, and forecast parses it
                        // later.
                        root.optJSONObject("daily")?.let { ed.putString("daily", it.toString()) }
                        // apply updates the in-memory preferences at once, so the next get sees
                        // the new values.
                        ed.apply()
                    }
                    disconnect()
                }
            } catch (_: Exception) { /* بی‌صدا */ } finally { busy = false }
        }.start()
    }

    /** کد هواشناسی (Open-Meteo/WMO) به یکی از کدهای ساده‌ی نمایشی. */
    fun kind(code: Int): Int = when (code) {
        // Any code outside these branches falls to CLOUDY. The ranges do not overlap, so branch
        // order matters only for else.
        0 -> CLEAR
        1, 2 -> PARTLY
        3 -> CLOUDY
        45, 48 -> FOG
        in 95..99 -> STORM
        in 71..77, 85, 86 -> SNOW
        in 51..67, in 80..82 -> RAIN
        else -> CLOUDY
    }

    /**
     * STORM and any unknown value share the last branch.
     */
    fun desc(kind: Int): String = when (kind) {
        CLEAR -> "صاف"; PARTLY -> "نیمه‌ابری"; CLOUDY -> "ابری"; FOG -> "مه"
        RAIN -> "بارانی"; SNOW -> "برفی"; else -> "رعد و برق"
    }

    /**
     * Like desc, this takes a kind from kind(), not a raw code.
     */
    fun emoji(kind: Int): String = when (kind) {
        CLEAR -> "☀️"; PARTLY -> "⛅"; CLOUDY -> "☁️"; FOG -> "🌫"
        RAIN -> "🌧"; SNOW -> "❄️"; else -> "⛈"
    }

    /**
     * Converts dp to pixels, truncating: 14 dp at density 2.75 gives 38 px.
     */
    private fun Int.dp(act: Activity) = (this * act.resources.displayMetrics.density).toInt()
    /**
     * Rounds to the nearest whole degree before converting the digits, so 21.5 becomes 22.
     */
    private fun Double.roundedDigits(): String = Persian.digits(this.roundToInt().toString())

    /** سلول جدول‌بندی‌شده‌ی نمایش پیش‌بینی. */
    private fun addCell(row: LinearLayout, act: Activity, text: String, weight: Float,
                        color: Int = Color.rgb(238, 238, 242), gravity: Int = Gravity.START) {
        // A width of 0 with a weight makes the cells share the row's width in the ratio of their
        // weights.
        row.addView(TextView(act).apply {
            this.text = text; textSize = 15f; setTextColor(color); this.gravity = gravity
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight))
    }

    /** نمایش دیالوگ با آب‌وهوای کنونی + پیش‌بینی هفتگی (داده تنبل = فقط همان لحظه‌ای که باز می‌شود). */
    fun showDialog(act: Activity) {
        // The location is read once and passed to both readers, so both check the same key.
        val city = Prefs(act).location()
        // Reading may start a background fetch, but the dialog is built once and never updated
        // from it.
        val now = get(act, city.lat, city.lon)
        val days = forecast(act, city.lat, city.lon)

        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            // Right-to-left direction puts the first cell of each row on the right.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(18.dp(act), 16.dp(act), 18.dp(act), 10.dp(act))
            background = GradientDrawable().apply {
                setColor(Color.rgb(16, 22, 38)); cornerRadius = 14.dp(act).toFloat()
            }
        }

        // تیتر
        box.addView(TextView(act).apply {
            text = "آب‌وهوای ${city.name}" +
                    (if (city.province.isNotEmpty()) " (استان ${city.province})" else "")
            textSize = 19f
            setTypeface(typeface, Typeface.BOLD); setTextColor(Color.rgb(255, 226, 160))
            gravity = Gravity.CENTER
        })

        // وضعیت فعلی
        box.addView(TextView(act).apply {
            text = if (now == null) "اطلاعات هنوز دریافت نشده (اینترنت لازم است)"
            else {
                val k = kind(now.code)
                "اکنون: ${emoji(k)}  ${now.temp.roundedDigits()}°  ${desc(k)}"
            }
            textSize = 17f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setPadding(0, 6.dp(act), 0, 10.dp(act))
        })

        // جدول پیش‌بینی ۷ روز
        val todayCal = Calendar.getInstance()
        days.forEachIndexed { idx, day ->
            val cal = Calendar.getInstance(); cal.set(day.y, day.m - 1, day.d)
            // The code reads index 1 of the result as a 1-based month and index 2 as the day.
            val jalali = Persian.toJalali(day.y, day.m, day.d)
            // Only the first row can be labelled today, and only when its day of year matches the
            // device's; the year is not compared.
            val isToday = idx == 0 && cal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR)
            val name = if (isToday) "امروز" else Persian.weekday(cal.get(Calendar.DAY_OF_WEEK))
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(6.dp(act), 7.dp(act), 6.dp(act), 7.dp(act))
                // Rows 0, 2, 4 and 6 get a darker stripe.
                if (idx % 2 == 0) setBackgroundColor(Color.rgb(24, 32, 52))
            }
            // Weights 1.6, 1.3, 0.5 and 0.5 give the date and description cells most of the width.
            addCell(row, act, "$name  ${Persian.digits(jalali[2].toString())} ${Persian.months[jalali[1] - 1]}", 1.6f)
            addCell(row, act, "${emoji(kind(day.code))} ${desc(kind(day.code))}", 1.3f)
            addCell(row, act, "${day.max.roundedDigits()}°", 0.5f, Color.rgb(255, 176, 112), Gravity.CENTER)
            addCell(row, act, "${day.min.roundedDigits()}°", 0.5f, Color.rgb(140, 200, 255), Gravity.CENTER)
            box.addView(row)
        }
        // Shown only when forecast returned nothing, whether from no cache, another location or a
        // parse failure.
        if (days.isEmpty()) {
            box.addView(TextView(act).apply {
                text = "پیش‌بینی ۷ روزه هنوز دریافت نشده؛ چند دقیقه بعد با اینترنت دوباره امتحان کنید."
                textSize = 14f; setTextColor(Color.rgb(160, 160, 168)); gravity = Gravity.CENTER
            })
        }

        box.addView(TextView(act).apply {
            text = "منبع: Open-Meteo"
            textSize = 11f; setTextColor(Color.rgb(128, 128, 136)); gravity = Gravity.CENTER
            setPadding(0, 8.dp(act), 0, 0)
        })

        // The ScrollView lets tall content scroll, and a null button listener only dismisses the
        // dialog.
        val dlg = AlertDialog.Builder(act)
            .setView(ScrollView(act).apply { addView(box) })
            .setPositiveButton("بستن", null)
            .create()
        // The window gets the same colour and corner radius as box, so its corners match the
        // content.
        dlg.window?.setBackgroundDrawable(GradientDrawable().apply {
            setColor(Color.rgb(16, 22, 38)); cornerRadius = 14.dp(act).toFloat()
        })
        dlg.show()
    }
}
