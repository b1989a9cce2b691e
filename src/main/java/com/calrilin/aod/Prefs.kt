/*
 * Stores the app's clock, location, prayer-alarm, album and screen settings in one private
 * SharedPreferences file, each property reading with a default and many clamping the stored number
 * into a range before returning it. Setters write through apply(), which updates memory at once
 * and queues the disk write. location() resolves the current city from the newer string keys, or
 * migrates from older index or coordinate keys and writes the result back with setCity so the next
 * call takes the direct path. The adhan and quiet-offset properties likewise derive defaults from
 * older keys while the newer key is absent. applyBrightness turns the brightness settings and a
 * sky factor into a window brightness, and the companion holds the fixed tables that the index
 * properties are clamped against.
 */
package com.calrilin.aod

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Window
import kotlin.math.abs

/**
 * Only the application context is kept, since ctx is a plain constructor parameter used in the
 * initializers, so a Prefs instance does not hold on to whatever context created it.
 */
class Prefs(ctx: Context) {
    private val app = ctx.applicationContext
    private val sp = app.getSharedPreferences("aod", Context.MODE_PRIVATE)

    // شهر انتخاب‌شده توسط کاربر (نام + مختصات)
    fun setCity(c: City) = sp.edit()
        .putString("loc_prov", c.province).putString("loc_city", c.name)
        .putString("loc_lat", c.lat.toString()).putString("loc_lon", c.lon.toString())
        .putBoolean("city_selected", true).apply()

    /**
     * Resolution order is stored city keys first, then the fresh-install default, then migration
     * from the legacy "city" int; every branch that migrates persists its result through setCity.
     * Latitude and longitude are stored as strings via toString, so the full Double value
     * survives, and all three keys must be present and parse or the method falls through.
     */
    fun location(): City {
        val name = sp.getString("loc_city", null)
        val lat = sp.getString("loc_lat", null)?.toDoubleOrNull()
        val lon = sp.getString("loc_lon", null)?.toDoubleOrNull()
        if (name != null && lat != null && lon != null) {
            // A missing province reads as an empty string, so the default-city check below fails
            // for cities stored without one.
            val prov = sp.getString("loc_prov", "") ?: ""
            // مهاجرت پیش‌فرض: استان تهران، مرکز تهران (کاربران موجود که هرگز دستی شهر عوض نکرده‌اند)
            if (name == "تهران" && prov == "تهران" && !sp.getBoolean("city_selected", false) &&
                !sp.contains("city") && !gpsAuto) {
                // Runs only when the stored city and province are both the Tehran name, the user
                // never picked a city, no legacy key exists and GPS auto-location is off; setCity
                // sets city_selected, so this replacement happens at most once.
                val souq = Cities.SOUQ; setCity(souq); return souq
            }
            return City(name, lat, lon, prov)
        }
        // With neither new nor legacy keys, Cities.SOUQ is returned without being written, so the
        // keys stay absent until the user picks a city.
        if (!sp.contains("city")) return Cities.SOUQ
        // مهاجرت از نسخه‌های قدیم (اندیس شهر یا موقعیت من)
        val idx = sp.getInt("city", 0)
        // Index -1 marks a legacy custom location read from the float keys, with an empty name and
        // built-in default coordinates; any other index outside Cities.legacy falls back to its
        // first entry.
        val old = if (idx == LEGACY_MY_LOCATION) City("", sp.getFloat("my_lat", 35.6892f).toDouble(),
            sp.getFloat("my_lon", 51.389f).toDouble()) else Cities.legacy.getOrElse(idx) { Cities.legacy[0] }
        // Turns zero-width non-joiners into spaces and then drops all spaces, in the legacy name
        // and in each candidate, so a name written with either separator yields the same target.
        fun squashed(name: String) = name.replace('\u200C', ' ').replace(" ", "")
        val target = squashed(old.name)
        // An empty target, as for a custom location, skips name matching; a match also needs to
        // lie within 40 km of the old coordinates, so a same-named city far away is not chosen.
        if (target.isNotEmpty()) Cities.all(app).find {
            squashed(it.name) == target && Cities.distKm(it.lat, it.lon, old.lat, old.lon) < 40
        }?.let { setCity(it); return it }
        // Without a name match, the city nearest the old coordinates replaces the legacy value and
        // is persisted.
        val c = Cities.nearest(app, old.lat, old.lon); setCity(c); return c
    }

    var lightSettings: Boolean get() = sp.getBoolean("light_settings", true)
        set(v) = sp.edit().putBoolean("light_settings", v).apply()
    var textFont: String get() = sp.getString("text_font", "imported") ?: ""
        set(v) = sp.edit().putString("text_font", v).apply()

    var showSolarOccasions: Boolean get() = sp.getBoolean("solar_occasions", false)
        set(v) = sp.edit().putBoolean("solar_occasions", v).apply()
    // نمایش اعلان‌های خوانده‌نشده برای هر منبع (پیش‌فرض: پیامک و تماس)
    fun showsUnread(source: UnreadNotifications.Source): Boolean =
        sp.getBoolean("unread_${source.name}", source == UnreadNotifications.Source.SMS ||
            source == UnreadNotifications.Source.CALL)
    /**
     * Must build the same per-source key as showsUnread; sources other than SMS and CALL read as
     * false until this stores a value.
     */
    fun setShowsUnread(source: UnreadNotifications.Source, enabled: Boolean) =
        sp.edit().putBoolean("unread_${source.name}", enabled).apply()

    // اندازهٔ متن صفحات تنظیمات
    var settingsFontScale: Float
        get() = sp.getFloat("settings_font_scale", 1.0f).coerceIn(0.75f, 1.65f)
        set(v) = sp.edit().putFloat("settings_font_scale", v).apply()

    /**
     * Portrait and landscape layouts use separate keys; when nothing was saved, decode receives
     * null.
     */
    fun customLayout(landscape: Boolean): CustomClockLayout =
        CustomClockLayout.decode(sp.getString(customLayoutKey(landscape), null), landscape)

    fun saveCustomLayout(landscape: Boolean, layout: CustomClockLayout) =
        sp.edit().putString(customLayoutKey(landscape), layout.encode()).apply()

    private fun customLayoutKey(landscape: Boolean) =
        if (landscape) "custom_landscape" else "custom_portrait"

    // آدرس محل پشتیبان آلبوم
    var albumBackupUri: String get() = sp.getString("album_backup_uri", "") ?: ""
        set(v) = sp.edit().putString("album_backup_uri", v).apply()

    /**
     * Clamping happens on read only, so an out-of-range stored value stays stored but reads as the
     * nearest bound; with 11 style names, 15 reads as 10, and the default 6 is the seventh entry.
     */
    var style: Int get() = sp.getInt("style", 6).coerceIn(0, STYLE_COUNT - 1)
        set(v) = sp.edit().putInt("style", v).apply()
    /**
     * Clamped to 0..7 against colorValues, which is what keeps mainColor's array lookup in range.
     */
    var color: Int get() = sp.getInt("color", 0).coerceIn(0, colorValues.size - 1)
        set(v) = sp.edit().putInt("color", v).apply()

    var h24: Boolean get() = sp.getBoolean("h24", true)
        set(v) = sp.edit().putBoolean("h24", v).apply()
    var seconds: Boolean get() = sp.getBoolean("seconds", false)
        set(v) = sp.edit().putBoolean("seconds", v).apply()
    var persianDigits: Boolean get() = sp.getBoolean("fa_digits", true)
        set(v) = sp.edit().putBoolean("fa_digits", v).apply()
    var showDate: Boolean get() = sp.getBoolean("show_date", true)
        set(v) = sp.edit().putBoolean("show_date", v).apply()
    var showHijri: Boolean get() = sp.getBoolean("show_hijri", false)
        set(v) = sp.edit().putBoolean("show_hijri", v).apply()
    var showGregorian: Boolean get() = sp.getBoolean("show_greg", true)
        set(v) = sp.edit().putBoolean("show_greg", v).apply()
    var weather: Boolean get() = sp.getBoolean("weather", true)
        set(v) = sp.edit().putBoolean("weather", v).apply()
    var qibla: Boolean get() = sp.getBoolean("qibla", true)
        set(v) = sp.edit().putBoolean("qibla", v).apply()
    var kaabaIcon: Boolean get() = sp.getBoolean("kaaba_icon", false)
        set(v) = sp.edit().putBoolean("kaaba_icon", v).apply()
    var adhanShortcut: Boolean get() = sp.getBoolean("adhan_shortcut", false)
        set(v) = sp.edit().putBoolean("adhan_shortcut", v).apply()
    var skyArc: Boolean get() = sp.getBoolean("sky_arc", true)
        set(v) = sp.edit().putBoolean("sky_arc", v).apply()
    var barNight: Boolean get() = sp.getBoolean("bar_night", false)
        set(v) = sp.edit().putBoolean("bar_night", v).apply()
    var barAyat: Boolean get() = sp.getBoolean("bar_ayat", false)
        set(v) = sp.edit().putBoolean("bar_ayat", v).apply()
    var barParents: Boolean get() = sp.getBoolean("bar_parents", false)
        set(v) = sp.edit().putBoolean("bar_parents", v).apply()
    /**
     * Besides its own use, location() reads this flag when deciding whether to run the
     * default-city migration.
     */
    var gpsAuto: Boolean get() = sp.getBoolean("gps_auto", false)
        set(v) = sp.edit().putBoolean("gps_auto", v).apply()
    var gpsLastTry: Long get() = sp.getLong("gps_last", 0L)
        set(v) = sp.edit().putLong("gps_last", v).apply()
    var announceCity: Boolean get() = sp.getBoolean("announce_city", false)
        set(v) = sp.edit().putBoolean("announce_city", v).apply()

    /**
     * Clamped to 0..4 against ALBUM_SHAPES; album_frame below is clamped to 0..5 the same way.
     */
    var albumShape: Int get() = sp.getInt("album_shape", 0).coerceIn(0, ALBUM_SHAPES.size - 1)
        set(v) = sp.edit().putInt("album_shape", v).apply()
    var albumFrame: Int get() = sp.getInt("album_frame", 0).coerceIn(0, ALBUM_FRAMES.size - 1)
        set(v) = sp.edit().putInt("album_frame", v).apply()

    var albumMusic: Boolean get() = sp.getBoolean("album_music", false)
        set(v) = sp.edit().putBoolean("album_music", v).apply()
    var albumMusicUri: String get() = sp.getString("album_music_uri", "") ?: ""
        set(v) = sp.edit().putString("album_music_uri", v).apply()
    var albumMusicName: String get() = sp.getString("album_music_name", "") ?: ""
        set(v) = sp.edit().putString("album_music_name", v).apply()

    var landscapeBig: Boolean get() = sp.getBoolean("land_big", true)
        set(v) = sp.edit().putBoolean("land_big", v).apply()
    var sunsetFx: Boolean get() = sp.getBoolean("sunset_fx", true)
        set(v) = sp.edit().putBoolean("sunset_fx", v).apply()
    var showBattery: Boolean get() = sp.getBoolean("show_battery", true)
        set(v) = sp.edit().putBoolean("show_battery", v).apply()
    var showSunrise: Boolean get() = sp.getBoolean("show_sunrise", false)
        set(v) = sp.edit().putBoolean("show_sunrise", v).apply()
    var sunPos: Boolean get() = sp.getBoolean("sun_pos", true)
        set(v) = sp.edit().putBoolean("sun_pos", v).apply()
    /**
     * Read-clamped to 3..40; a stored 1 reads as 3.
     */
    var dawnMinutes: Int get() = sp.getInt("dawn_min", 10).coerceIn(3, 40)
        set(v) = sp.edit().putInt("dawn_min", v).apply()
    var sunriseFx: Boolean get() = sp.getBoolean("sunrise_fx", true)
        set(v) = sp.edit().putBoolean("sunrise_fx", v).apply()
    var fajrBeep: Boolean get() = sp.getBoolean("fajr_beep", false)
        set(v) = sp.edit().putBoolean("fajr_beep", v).apply()
    /**
     * Clamped on both write and read, so values outside 0..120 are never stored through this
     * setter.
     */
    var fajrWarningMinutes: Int
        get() = sp.getInt("fajr_warning_minutes", 20).coerceIn(0, 120)
        set(value) = sp.edit().putInt("fajr_warning_minutes", value.coerceIn(0, 120)).apply()
    /**
     * The lower bound of 1 means the interval never reads as zero.
     */
    var fajrWarningInterval: Int
        get() = sp.getInt("fajr_warning_interval", 5).coerceIn(1, 30)
        set(value) = sp.edit().putInt("fajr_warning_interval", value.coerceIn(1, 30)).apply()
    var analogSeconds: Boolean
        get() = sp.getBoolean("analog_seconds", true)
        set(value) = sp.edit().putBoolean("analog_seconds", value).apply()
    /**
     * Kept between 1 and 3600 on both read and write.
     */
    var albumSeconds: Int
        get() = sp.getInt("album_seconds", 5).coerceIn(1, 3600)
        set(value) = sp.edit().putInt("album_seconds", value.coerceIn(1, 3600)).apply()
    /**
     * Not clamped; the default -1 is returned as is when nothing is stored.
     */
    var albumTransition: Int
        get() = sp.getInt("album_transition", -1)
        set(value) = sp.edit().putInt("album_transition", value).apply()
    var rooster: Boolean get() = sp.getBoolean("rooster", false)
        set(v) = sp.edit().putBoolean("rooster", v).apply()
    var roosterMinutes: Int get() = sp.getInt("rooster_min", 10).coerceIn(0, 60)
        set(v) = sp.edit().putInt("rooster_min", v).apply()
    var roosterUri: String get() = sp.getString("rooster_uri", "") ?: ""
        set(v) = sp.edit().putString("rooster_uri", v).apply()
    var roosterUriName: String get() = sp.getString("rooster_uri_name", "") ?: ""
        set(v) = sp.edit().putString("rooster_uri_name", v).apply()
    var roosterVibrate: Boolean get() = sp.getBoolean("rooster_vib", false)
        set(v) = sp.edit().putBoolean("rooster_vib", v).apply()
    // حالت اذان از مقدار قدیمی خوانده می‌شود: ۲ → ۲، بقیه → ۱؛
    // هنگام نوشتن، ماسک فعلی هم ذخیره می‌شود تا با تغییر حالت عوض نشود.
    var adhanMode: Int
        get() = if (legacyAdhanMode != 2) 1 else 2
        set(v) { sp.edit().putInt("adhan_mask", adhanMask).putInt("adhan_mode", v).apply() }
    /**
     * Raw legacy value with default 0; the adhanMode getter maps 2 to 2 and everything else,
     * including 0, to 1.
     */
    private val legacyAdhanMode get() = sp.getInt("adhan_mode", 0)
    // وقت‌هایی که اذان دارند (ماسک بیت‌های Slot.bit)
    var adhanMask: Int
        get() = sp.getInt("adhan_mask",
            when (legacyAdhanMode) {           // مهاجرت از حالت قدیمی
                // Legacy mode 1 defaults to three slots OR-ed together; with no adhan_mode key at
                // all the mask default is 0.
                1 -> Prayers.Slot.FAJR.bit or Prayers.Slot.DHUHR.bit or Prayers.Slot.MAGHRIB.bit
                // ORs the bit of every Slot entry, starting from 0, so legacy mode 2 enables all
                // slots.
                2 -> Prayers.Slot.entries.fold(0) { m, s -> m or s.bit }
                else -> 0
            })
        set(v) = sp.edit().putInt("adhan_mask", v).apply()
    var quietOffsetMinutes: Int
        get() {
            // The legacy quiet period becomes a negative offset, for example quiet_minutes 10
            // gives -10; without the old flag it is 0.
            val legacy = if (sp.getBoolean("quiet_after_adhan", false)) -sp.getInt("quiet_minutes", 10) else 0
            // The new key wins once written; legacy 90 would give -90 and read as -60.
            return sp.getInt("quiet_offset_minutes", legacy).coerceIn(-60, 60)
        }
        set(v) = sp.edit().putInt("quiet_offset_minutes", v.coerceIn(-60, 60)).apply()
    // false = شافعی / true = حنفی
    var asrHanafi: Boolean get() = sp.getBoolean("asr_hanafi", false)
        set(v) = sp.edit().putBoolean("asr_hanafi", v).apply()
    var adhanUri: String get() = sp.getString("adhan_uri", "") ?: ""
        set(v) = sp.edit().putString("adhan_uri", v).apply()
    var adhanUriName: String get() = sp.getString("adhan_uri_name", "") ?: ""
        set(v) = sp.edit().putString("adhan_uri_name", v).apply()
    /**
     * Stored by enum name, so a missing key, an unknown name or a renamed entry reads as NORMAL.
     */
    var alarmSoundMode: AlarmSoundMode
        get() = AlarmSoundMode.entries.firstOrNull { it.name == sp.getString("alarm_sound_mode", null) }
            ?: AlarmSoundMode.NORMAL
        set(v) = sp.edit().putString("alarm_sound_mode", v.name).apply()
    var adhanVibrate: Boolean get() = sp.getBoolean("adhan_vib", false)
        set(v) = sp.edit().putBoolean("adhan_vib", v).apply()

    var autoClock: Boolean get() = sp.getBoolean("auto_clock", true)
        set(v) = sp.edit().putBoolean("auto_clock", v).apply()
    var nightSky: Boolean get() = sp.getBoolean("night_sky", true)    // آسمان شبانه
        set(v) = sp.edit().putBoolean("night_sky", v).apply()
    var moon: Boolean get() = sp.getBoolean("moon", true)
        set(v) = sp.edit().putBoolean("moon", v).apply()
    /**
     * Read-clamped to -2..2.
     */
    var hijriOffset: Int get() = sp.getInt("hijri_off", 0).coerceIn(-2, 2)
        set(v) = sp.edit().putInt("hijri_off", v).apply()

    // ===== نور صفحه =====
    // صرفه‌جویی باتری
    var batterySaver: Boolean
        get() = sp.getBoolean("battery_saver", true)
        set(value) { sp.edit().putBoolean("battery_saver", value).apply() }

    /**
     * A percentage from 1 to 100; applyBrightness divides it by 100.
     */
    var brightness: Int get() = sp.getInt("brightness", 10).coerceIn(1, 100)
        set(v) = sp.edit().putInt("brightness", v).apply()
    var brightenAtDawn: Boolean get() = sp.getBoolean("brighten", false)
        set(v) = sp.edit().putBoolean("brighten", v).apply()
    var burnIn: Boolean get() = sp.getBoolean("burn_in", true)        // جلوگیری از سوختگی صفحه
        set(v) = sp.edit().putBoolean("burn_in", v).apply()

    /**
     * The index is always in range because the color getter clamps it.
     */
    fun mainColor() = colorValues[color]

    // نور پنجره بر اساس تنظیمات، روشنایی آسمان و حالت شب
    fun applyBrightness(window: Window?, sky: Float, powerSaving: Boolean, night: Boolean) {
        // No window means nothing to apply.
        if (window == null) return
        // شب: ۵٪ پیش‌فرض (اگر کاربر مقداری تعیین نکرده)
        val floor = if (night && !sp.contains("brightness")) 0.05f else brightness / 100f
        // Brightening at dawn raises the target to at least 0.55, but not while power saving.
        val target = if (brightenAtDawn && !powerSaving) maxOf(floor, 0.55f) else floor
        // Interpolates from floor to target by sky; brightness 10 with brightening on and sky 0.5
        // gives 0.1 + 0.45 × 0.5 = 0.325.
        val v = (floor + (target - floor) * sky.coerceIn(0f, 1f)).coerceIn(0.01f, 1f)
        val lp = window.attributes
        // Changes below 0.003 are skipped, so small sky steps do not reassign window attributes.
        if (abs(lp.screenBrightness - v) < 0.003f) return
        lp.screenBrightness = v
        // Reassigning attributes is what makes the window apply the change; editing lp alone does
        // not.
        window.attributes = lp
    }

    companion object {
        const val CREDIT = "تهیه‌کننده: کاوه نمونه‌زاده — التماس دعا 🤲"
        // متن تقدیم؛ واژهٔ «شهید» در dedication() قرمز می‌شود
        const val DEDICATION = "تقدیم به روح پاک سردار شهید بهمن آزمون‌پور"
        /**
         * Colors the four-letter word found in DEDICATION with an opaque red; if the word is
         * absent, the text is returned without a span.
         */
        fun dedication(): CharSequence = SpannableString(DEDICATION).also { s ->
            val k = DEDICATION.indexOf("شهید")
            if (k >= 0) s.setSpan(ForegroundColorSpan(0xFFFF4D4D.toInt()), k, k + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        /**
         * Sentinel legacy index meaning the old custom location instead of a Cities.legacy entry.
         */
        private const val LEGACY_MY_LOCATION = -1

        /**
         * Defined as a getter so it reads styleNames at call time rather than during companion
         * initialization, when styleNames would not be set yet.
         */
        val STYLE_COUNT get() = styleNames.size
        /**
         * Each name's position is the stored style index, so reordering entries changes what saved
         * values mean.
         */
        val styleNames = arrayOf(
            "دیجیتال باریک", "دیجیتال پررنگ", "دیجیتال دوطبقه (خیلی درشت)",
            "آنالوگ کلاسیک", "آنالوگ ساده (نقطه‌ای)", "آنالوگ با اعداد فارسی",
            "آنالوگ + دیجیتال درشت (اعداد انگلیسی)", "ساعت شخصی", "آلبوم و ساعت دیجیتال",
            "آلبوم و ساعت عقربه‌ای",
            "دیجیتال کوچک با پیام‌ها"
        )
        val ALBUM_SHAPES = arrayOf("دایره", "مربع", "مستطیل افقی", "مستطیل عمودی", "بیضی")
        val ALBUM_FRAMES = arrayOf("طلایی", "نقره‌ای", "چوبی", "سفید پهن", "دوخطی رنگی", "بدون قاب")
        /**
         * Parallel to colorValues by position; both hold eight entries.
         */
        val colorNames = arrayOf(
            "سفید", "کرم", "کهربایی", "آبی آسمانی", "سبز ملایم", "صورتی", "قرمز (شب)", "سبز فسفری"
        )
        /**
         * Indexed by the color setting through mainColor.
         */
        val colorValues = intArrayOf(
            Color.WHITE, Color.rgb(255, 233, 196), Color.rgb(255, 183, 77),
            Color.rgb(129, 212, 250), Color.rgb(165, 214, 167), Color.rgb(244, 143, 177),
            Color.rgb(255, 110, 110), Color.rgb(57, 255, 20)
        )
    }
}
