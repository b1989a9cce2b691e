/*
 * The always-on clock. Every frame reads Prefs and draws the chosen style (Prefs.styleNames) with
 * the dates, prayer times, weather, battery, qibla, sky arc, night sky and the bar texts around
 * it. regions() places the parts for the current size and style; onDraw and hitTest both use it,
 * so a tap lands on what is drawn there. Style 7 draws the personal layout (CustomClockLayout),
 * whose parts the editor drags and pinch-resizes. A handler ticks each second or minute as the
 * style needs and reports how light the sky is (SunCalc) for Prefs.applyBrightness.
 */
package com.calrilin.aod

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.Window
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

/** The always-on clock. */
class ClockView(context: Context) : View(context) {
    val prefs = Prefs(context)
    var editingCustom = false
        set(v) { field = v; invalidate() }

    /** The wall clock the view shows; tests set a fixed one. */
    var clock: () -> Long = System::currentTimeMillis

    private var skyListener: ((Float, Boolean, Boolean) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var city = prefs.location()
    private var custom = arrayOf(prefs.customLayout(false), prefs.customLayout(true))
    private val album = AlbumPlayer(context) { if (running) { invalidate(); schedule() } }
    private var batteryLevel = -1
    private var charging = false

    // Demo: the clock runs from demoFrom over demoSpan of clock time, demoSpeed times faster.
    private var demoStartedAt = 0L
    private var demoFrom = 0L
    private var demoSpan = 0L
    private var demoSpeed = 1L

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            if (demoSpan > 0 && clock() - demoStartedAt > demoSpan / demoSpeed) demoSpan = 0
            readBattery()
            reportSky()
            invalidate()
            schedule()
        }
    }

    /** Clock time: real time, or the demo's fast time while a demo runs. */
    private fun now(): Long {
        val real = clock()
        return if (demoSpan > 0) demoFrom + (real - demoStartedAt) * demoSpeed else real
    }

    fun setOnSkyLevel(listener: (level: Float, powerSaving: Boolean, night: Boolean) -> Unit) {
        skyListener = listener
    }

    fun reload() {
        city = prefs.location()
        custom = arrayOf(prefs.customLayout(false), prefs.customLayout(true))
        if (hasAlbumInStyle()) album.reload()
        readBattery()
        invalidate()
    }

    fun start() {
        if (running) return
        running = true
        val filter = IntentFilter(UnreadNotifications.ACTION_CHANGED)
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(unreadChanged, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(unreadChanged, filter)
        handler.post(tick)
    }

    fun stop() {
        if (running) context.unregisterReceiver(unreadChanged)
        running = false
        handler.removeCallbacks(tick)
    }

    private fun schedule() {
        handler.removeCallbacks(tick)
        val t = clock()
        var delay = when {
            demoSpan > 0 -> 50L
            showsSeconds() -> 1000 - t % 1000
            else -> 60_000 - t % 60_000
        }
        if (hasAlbumInStyle()) album.nextFrameDelay(t, powerSaving())?.let { delay = min(delay, it) }
        handler.postDelayed(tick, delay.coerceAtLeast(16))
    }

    fun applyInitialBrightness(window: Window?) {
        val (level, night) = sky(now())
        prefs.applyBrightness(window, level, powerSaving(), night)
    }

    private fun reportSky() {
        val (level, night) = sky(now())
        skyListener?.invoke(level, powerSaving(), night)
    }

    /** How light the sky is (0 night … 1 day, ramping from 6° below the horizon to 6° above) and whether it is night. */
    private fun sky(t: Long): Pair<Float, Boolean> {
        val alt = SunCalc.sunPosition(t, city.lat, city.lon).alt
        return ((alt + 6) / 12).toFloat().coerceIn(0f, 1f) to (alt < -6)
    }

    /** Power saving: the battery saver is on and the phone is not charging. */
    private fun powerSaving() = prefs.batterySaver && !charging

    private fun readBattery() {
        val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        batteryLevel = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale
        charging = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
    }

    // ---- styles ----

    private fun isAnalogStyle(style: Int) = style in 3..6 || style == 9

    fun cycleStyle() {
        prefs.style = (prefs.style + 1) % Prefs.STYLE_COUNT
        reload()
    }

    fun hasAlbumInStyle() = when (prefs.style) {
        8, 9 -> true
        7 -> currentCustomLayout().visible(CustomClockLayout.Part.ALBUM)
        else -> false
    }

    private fun showsSeconds(): Boolean = when (prefs.style) {
        7 -> currentCustomLayout().let {
            it.visible(CustomClockLayout.Part.ANALOG) && (it.analogSeconds ?: prefs.analogSeconds) ||
                it.visible(CustomClockLayout.Part.DIGITAL) && prefs.seconds
        }
        6 -> prefs.analogSeconds || prefs.seconds
        else -> if (isAnalogStyle(prefs.style)) prefs.analogSeconds else prefs.seconds
    }

    // ---- custom layout ----

    private val landscape get() = width > height

    fun currentCustomLayout(): CustomClockLayout = custom[if (landscape) 1 else 0]

    /** The options dialog hands in the layout it edited, which a reload on resume may have replaced. */
    fun saveCustomOptions(landscape: Boolean, layout: CustomClockLayout = custom[if (landscape) 1 else 0]) {
        custom[if (landscape) 1 else 0] = layout
        prefs.saveCustomLayout(landscape, layout)
        if (hasAlbumInStyle()) album.reload()
        invalidate()
    }

    fun resetCustomLayout(landscape: Boolean) {
        custom[if (landscape) 1 else 0] = CustomClockLayout.defaults(landscape)
        saveCustomOptions(landscape)
    }

    /** The screen rectangle of a personal-layout part; sizes are fractions of the shorter side. */
    private fun partRect(layout: CustomClockLayout, part: CustomClockLayout.Part): RectF {
        val p = layout[part]
        val m = min(width, height).toFloat()
        val w = p.size * m
        val h = when {
            p.height > 0 -> p.height * m
            part == CustomClockLayout.Part.ALBUM -> AlbumPlayer.frameDimensions(w, prefs.albumShape).second
            else -> w
        }
        val ww = if (part == CustomClockLayout.Part.ALBUM) AlbumPlayer.frameDimensions(w, prefs.albumShape).first else w
        val cx = p.x * width
        val cy = p.y * height
        return RectF(cx - ww / 2, cy - h / 2, cx + ww / 2, cy + h / 2)
    }

    fun customPartAt(x: Float, y: Float): CustomClockLayout.Part? {
        if (prefs.style != 7) return null
        val layout = currentCustomLayout()
        // The last drawn part lies on top, so it is found first.
        return CustomClockLayout.Part.entries.reversed().firstOrNull {
            layout.visible(it) && (it != CustomClockLayout.Part.TEXT || layout.text.isNotBlank()) &&
                partRect(layout, it).contains(x, y)
        }
    }

    private var dragPart: CustomClockLayout.Part? = null
    private var dragDx = 0f
    private var dragDy = 0f
    private var pinchDistance = 0f
    private var pinchSize = 0f
    private var pinchHeight = 0f

    fun handleCustomTouch(event: MotionEvent) {
        val layout = currentCustomLayout()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragPart = customPartAt(event.x, event.y)
                dragPart?.let {
                    dragDx = layout[it].x * width - event.x
                    dragDy = layout[it].y * height - event.y
                }
                pinchDistance = 0f
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                if (dragPart == null) dragPart = customPartAt(
                    (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2)
                dragPart?.let {
                    pinchDistance = spread(event)
                    pinchSize = layout[it].size
                    pinchHeight = layout[it].height
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val part = dragPart ?: return
                val p = layout[part]
                if (event.pointerCount >= 2 && pinchDistance > 0) {
                    val k = spread(event) / pinchDistance
                    p.size = (pinchSize * k).coerceIn(0.08f, 3f)
                    p.height = (pinchHeight * k).coerceIn(0f, 3f)
                } else if (event.pointerCount == 1) {
                    p.x = (event.x + dragDx) / width
                    p.y = (event.y + dragDy) / height
                }
                keepOnScreen(layout, part)
                invalidate()
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The finger left on the screen goes on dragging from where it is.
                pinchDistance = 0f
                val stay = if (event.actionIndex == 0) 1 else 0
                dragPart?.let {
                    dragDx = layout[it].x * width - event.getX(stay)
                    dragDy = layout[it].y * height - event.getY(stay)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragPart != null) prefs.saveCustomLayout(landscape, layout)
                dragPart = null
            }
        }
    }

    private fun spread(e: MotionEvent) = hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)).coerceAtLeast(1f)

    /** Shrinks a part that is larger than the screen, then moves it fully inside. */
    private fun keepOnScreen(layout: CustomClockLayout, part: CustomClockLayout.Part) {
        val p = layout[part]
        var r = partRect(layout, part)
        val fit = min(width / r.width(), height / r.height())
        if (fit < 1) { p.size *= fit; p.height *= fit; r = partRect(layout, part) }
        val halfW = r.width() / 2 / width
        val halfH = r.height() / 2 / height
        p.x = p.x.coerceIn(halfW, 1 - halfW)
        p.y = p.y.coerceIn(halfH, 1 - halfH)
    }

    // ---- regions and taps ----

    /** Where each part of the current style lies; keys are the tap-zone names or part names. */
    private fun regions(): Map<String, RectF> {
        val w = width.toFloat()
        val h = height.toFloat()
        val r = LinkedHashMap<String, RectF>()
        if (w <= 0 || h <= 0) return r
        val bar = h * 0.07f
        // Top bar: menu and sound on the right, exit, style and personal on the left; on a narrow
        // portrait screen each button gets a tenth of the width, so the status line keeps 40% of it.
        val b = min(bar * 1.4f, w / 10)
        r["menu"] = RectF(w - b, 0f, w, bar)
        r["sound"] = RectF(w - b * 2, 0f, w - b, bar)
        if (prefs.adhanShortcut) r["adhan"] = RectF(w - b * 3, 0f, w - b * 2, bar)
        r["exit"] = RectF(0f, 0f, b, bar)
        r["style"] = RectF(b, 0f, b * 2, bar)
        r["personal"] = RectF(b * 2, 0f, b * 3, bar)
        r["status"] = RectF(b * 3, 0f, w - b * 3, bar)
        if (prefs.weather) r["weather"] = RectF(b * 3, 0f, w / 2, bar)
        val style = prefs.style
        if (style == 7) return r
        val bars = listOfNotNull(
            if (prefs.barNight || style == 10) GuideActivity.KIND_NIGHT else null,
            if (prefs.barAyat || style == 10) GuideActivity.KIND_AYAT else null,
            if (prefs.barParents || style == 10) GuideActivity.KIND_PARENTS else null,
        )
        val barTop = if (style == 10) h * 0.62f else h - bar * (if (bars.isEmpty()) 0f else 1.1f)
        bars.forEachIndexed { i, kind ->
            if (style == 10) r[kind] = RectF(0f, barTop + i * bar * 1.5f, w, barTop + (i + 1) * bar * 1.5f)
            else r[kind] = RectF(w * i / bars.size, barTop, w * (i + 1) / bars.size, h)
        }
        val skyBottom = if (style == 10) h else barTop
        val skyTop = if (prefs.skyArc) skyBottom - h * 0.08f else skyBottom
        if (prefs.skyArc && style != 10) r["sky"] = RectF(w * 0.1f, skyTop, w * 0.9f, skyBottom)
        if (landscape) {
            val split = w * (if (prefs.landscapeBig) 0.62f else 0.5f)
            val clock = RectF(0f, bar, split, if (style == 10) h * 0.62f else skyTop)
            placeClock(r, style, clock)
            r["calendar"] = RectF(split, bar, w, bar + (h - bar) * 0.3f)
            r["prayer"] = RectF(split, r.getValue("calendar").bottom, w, if (style == 10) h * 0.62f else skyTop)
        } else {
            val clockBottom = if (style == 10) h * 0.25f else h * 0.5f
            placeClock(r, style, RectF(0f, bar, w, clockBottom))
            r["calendar"] = RectF(0f, clockBottom, w, clockBottom + h * 0.12f)
            r["prayer"] = RectF(0f, clockBottom + h * 0.12f, w, if (style == 10) h * 0.62f else skyTop)
        }
        return r
    }

    /** Splits the clock area between album, analog dial and digital text as the style needs. */
    private fun placeClock(r: MutableMap<String, RectF>, style: Int, area: RectF) {
        when (style) {
            8, 9 -> {
                val (aw, ah) = AlbumPlayer.frameDimensions(min(area.width(), area.height()) * 0.62f, prefs.albumShape)
                val cx = area.centerX()
                val top = area.top + area.height() * 0.04f
                r["album"] = RectF(cx - aw / 2, top, cx + aw / 2, top + ah)
                r[if (style == 8) "digital" else "analog"] = RectF(area.left, top + ah, area.right, area.bottom)
            }
            6 -> {
                r["analog"] = RectF(area.left, area.top, area.right, area.top + area.height() * 0.6f)
                r["digital"] = RectF(area.left, area.top + area.height() * 0.6f, area.right, area.bottom)
            }
            else -> r[if (isAnalogStyle(style)) "analog" else "digital"] = area
        }
    }

    fun hitTest(x: Float, y: Float): String? {
        if (editingCustom) return null
        val r = regions()
        if (prefs.style == 7) {
            when (customPartAt(x, y)) {
                CustomClockLayout.Part.DATES -> return "calendar"
                CustomClockLayout.Part.PRAYERS -> return "prayer"
                else -> Unit
            }
        }
        return r.entries.lastOrNull { (name, rect) ->
            rect.contains(x, y) && name in ZONES
        }?.key
    }

    private fun albumRect(): RectF? = when (prefs.style) {
        8, 9 -> regions()["album"]
        7 -> currentCustomLayout().takeIf { it.visible(CustomClockLayout.Part.ALBUM) }
            ?.let { partRect(it, CustomClockLayout.Part.ALBUM) }
        else -> null
    }

    fun isAlbumAt(x: Float, y: Float) = albumRect()?.contains(x, y) == true

    fun isEmptyAlbumAt(x: Float, y: Float) = isAlbumAt(x, y) && AlbumStore.count(context) == 0

    // ---- unread badges ----

    private val badgeRects = ArrayList<Pair<RectF, UnreadNotifications.Badge>>()

    private fun unreadBadges(): List<UnreadNotifications.Badge> = UnreadNotifications.badges(context, prefs)

    private val unreadChanged = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = invalidate()
    }

    fun unreadAt(x: Float, y: Float): UnreadNotifications.Badge? =
        badgeRects.firstOrNull { it.first.contains(x, y) }?.second

    fun startDemo(sunset: Boolean) {
        val real = clock()
        val t = Prayers.times(city, Calendar.getInstance().apply { timeInMillis = real }, prefs)
        if (sunset) {
            demoFrom = t.sunset - 40 * 60_000L; demoSpan = 80 * 60_000L; demoSpeed = 240
        } else {
            demoFrom = real; demoSpan = 24 * 3_600_000L; demoSpeed = 1800
        }
        demoStartedAt = real
        if (running) { handler.removeCallbacks(tick); handler.post(tick) }
    }

    // ---- drawing ----

    private fun digits(s: String, persian: Boolean = prefs.persianDigits) = if (persian) Persian.digits(s) else s

    private fun hm(cal: Calendar, persian: Boolean = prefs.persianDigits): String {
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val text = if (prefs.h24) "%02d:%02d".format(hour, cal.get(Calendar.MINUTE))
        else "%d:%02d".format(if (hour % 12 == 0) 12 else hour % 12, cal.get(Calendar.MINUTE))
        return digits(text, persian)
    }

    private fun hmOf(ms: Long) = hm(Calendar.getInstance().apply { timeInMillis = ms })

    private fun textFace(): Typeface = AppTextFont.get(context) ?: Typeface.DEFAULT

    private fun customFace(font: Int): Typeface = when (font) {
        1 -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        2 -> Typeface.DEFAULT_BOLD
        3 -> Typeface.SERIF
        4 -> Typeface.MONOSPACE
        else -> Typeface.DEFAULT
    }

    override fun onDraw(canvas: Canvas) {
        val t = now()
        val cal = Calendar.getInstance().apply { timeInMillis = t }
        val color = prefs.mainColor()
        val style = prefs.style
        val layout = if (style == 7) currentCustomLayout() else null
        canvas.drawColor(layout?.backgroundColor ?: Color.BLACK)
        val extras = layout?.extrasMask?.takeIf { it >= 0 }
            ?: ((if (prefs.weather) 1 else 0) or (if (prefs.showBattery) 2 else 0) or 4 or (if (prefs.qibla) 8 else 0))
        if (extras and 4 != 0) drawSkyBackground(canvas, t)

        canvas.save()
        if (prefs.burnIn && !editingCustom) {
            // Moves everything a few pixels each minute so no pixel stays lit in one place.
            val step = cal.get(Calendar.MINUTE) % 9
            canvas.translate((step % 3 - 1) * 3 * density, (step / 3 - 1) * 3 * density)
        }
        val r = regions()
        drawTopBar(canvas, r, color, extras)
        if (layout != null) drawCustom(canvas, layout, cal, t, color, extras)
        else {
            r["album"]?.let { drawAlbum(canvas, it, t, color) }
            r["analog"]?.let { drawAnalog(canvas, it, cal, color, style, prefs.analogSeconds, extras and 8 != 0) }
            r["digital"]?.let { drawDigital(canvas, it, cal, color, style, Typeface.DEFAULT, false) }
            r["calendar"]?.let { drawDates(canvas, it, cal, color, datesMask(null), false, textFace()) }
            r["prayer"]?.let { drawPrayers(canvas, it, cal, t, color, textFace()) }
            r["sky"]?.let { drawSkyArc(canvas, it, cal, t, color) }
            drawBars(canvas, r, color, style == 10)
        }
        canvas.restore()
    }

    private fun fitText(text: String, box: RectF, face: Typeface, maxSize: Float): Float {
        paint.typeface = face
        paint.textSize = maxSize
        val wide = paint.measureText(text).coerceAtLeast(1f)
        return min(maxSize, maxSize * box.width() * 0.92f / wide)
    }

    private fun centerText(c: Canvas, text: String, cx: Float, cy: Float, size: Float, color: Int, face: Typeface) {
        paint.typeface = face
        paint.textSize = size
        paint.color = color
        paint.textAlign = Paint.Align.CENTER
        c.drawText(text, cx, cy - (paint.ascent() + paint.descent()) / 2, paint)
    }

    private fun drawTopBar(c: Canvas, r: Map<String, RectF>, color: Int, extras: Int) {
        val dim = Color.argb(170, Color.red(color), Color.green(color), Color.blue(color))
        fun icon(name: String, text: String) = r[name]?.let {
            centerText(c, text, it.centerX(), it.centerY(), it.height() * 0.45f, dim, Typeface.DEFAULT)
        }
        icon("menu", "☰")
        icon("exit", "✕")
        icon("style", "◐")
        icon("personal", "✎")
        icon("adhan", "🕌")
        icon("sound", when (prefs.alarmSoundMode) {
            AlarmSoundMode.NORMAL -> "🔊"; AlarmSoundMode.QUIET -> "🔉"
            AlarmSoundMode.VIBRATE -> "📳"; AlarmSoundMode.SILENT -> "🔇"
        })
        val status = r["status"] ?: return
        val parts = ArrayList<String>()
        if (extras and 1 != 0) Weather.get(context, city.lat, city.lon)?.let {
            val kind = Weather.kind(it.code)
            parts += Weather.emoji(kind) + " " + digits(Math.round(it.temp).toString()) + "°"
        }
        if (extras and 2 != 0 && batteryLevel >= 0) parts += (if (charging) "⚡" else "🔋") + digits("$batteryLevel") + "٪"
        if (extras and 8 != 0 && prefs.style !in 3..7 && prefs.style != 9) {
            parts += (if (prefs.kaabaIcon) "🕋 " else "قبله ") + digits("${qiblaBearing().toInt()}") + "°"
        }
        badgeRects.clear()
        val badges = if (prefs.style == 7 && !currentCustomLayout().showUnread) emptyList()
            else unreadBadges().filter { prefs.showsUnread(it.source) && it.count > 0 }
        var left = status.left
        badges.forEach {
            val text = "${it.source.label} ${digits("${it.count}")}"
            paint.textSize = status.height() * 0.4f
            val wide = paint.measureText(text) + status.height() * 0.4f
            if (left + wide > status.right) return@forEach // no room left in the status line
            val box = RectF(left, status.top + status.height() * 0.15f, left + wide, status.bottom - status.height() * 0.15f)
            paint.color = Color.rgb(200, 40, 40)
            c.drawRoundRect(box, box.height() / 2, box.height() / 2, paint)
            centerText(c, text, box.centerX(), box.centerY(), status.height() * 0.4f, Color.WHITE, Typeface.DEFAULT)
            badgeRects += box to it
            left = box.right + 4 * density
        }
        val text = parts.joinToString("   ")
        if (text.isNotEmpty()) {
            val box = RectF(left, status.top, status.right, status.bottom)
            centerText(c, text, box.centerX(), box.centerY(), fitText(text, box, textFace(), status.height() * 0.4f), dim, textFace())
        }
    }

    /** Great-circle direction from the city to the Kaaba, in degrees from north. */
    private fun qiblaBearing(): Double {
        val rad = PI / 180
        val lat = city.lat * rad
        val dLon = (39.8262 - city.lon) * rad
        val y = sin(dLon)
        val x = cos(lat) * tan(21.4225 * rad) - sin(lat) * cos(dLon)
        return (atan2(y, x) / rad + 360) % 360
    }

    private fun drawDigital(c: Canvas, box: RectF, cal: Calendar, color: Int, style: Int, face: Typeface, stacked: Boolean) {
        val persian = prefs.persianDigits && style != 6
        val time = hm(cal, persian)
        val seconds = if (prefs.seconds) digits(":%02d".format(cal.get(Calendar.SECOND)), persian) else ""
        val ampm = if (prefs.h24) "" else if (cal.get(Calendar.HOUR_OF_DAY) < 12) " ق.ظ" else " ب.ظ"
        val typeface = when (style) {
            0 -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
            1, 6 -> Typeface.DEFAULT_BOLD
            else -> face
        }
        if (style == 2 || stacked) {
            // Stacked: hours above minutes, each half of the box.
            val (hh, mm) = time.split(":").let { it[0] to it[1] }
            val half = RectF(box.left, box.top, box.right, box.centerY())
            val size = min(box.height() * 0.5f, fitText("00", half, typeface, box.height() * 0.55f))
            centerText(c, hh, box.centerX(), box.top + box.height() * 0.26f, size, color, typeface)
            centerText(c, mm + seconds, box.centerX(), box.top + box.height() * 0.74f, size, color, typeface)
            return
        }
        val big = if (style == 10) 0.5f else if (landscape && prefs.landscapeBig) 0.75f else 0.55f
        val text = time + seconds + ampm
        centerText(c, text, box.centerX(), box.centerY(), fitText(text, box, typeface, box.height() * big), color, typeface)
    }

    private fun drawAnalog(c: Canvas, box: RectF, cal: Calendar, color: Int, style: Int, seconds: Boolean, qibla: Boolean) {
        val cx = box.centerX()
        val cy = box.centerY()
        val radius = min(box.width(), box.height()) * 0.44f
        line.color = color
        paint.color = color
        when (style) {
            4 -> for (i in 0 until 12) {
                val a = i * PI / 6
                c.drawCircle(cx + (radius * 0.9f * sin(a)).toFloat(), cy - (radius * 0.9f * cos(a)).toFloat(),
                    radius * (if (i % 3 == 0) 0.05f else 0.03f), paint)
            }
            5 -> for (i in 1..12) {
                val a = i * PI / 6
                centerText(c, Persian.digits("$i"), cx + (radius * 0.82f * sin(a)).toFloat(),
                    cy - (radius * 0.82f * cos(a)).toFloat(), radius * 0.2f, color, Typeface.DEFAULT_BOLD)
            }
            else -> {
                line.strokeWidth = radius * 0.015f
                c.drawCircle(cx, cy, radius, line)
                for (i in 0 until 60) {
                    val a = i * PI / 30
                    val inner = if (i % 5 == 0) 0.86f else 0.94f
                    line.strokeWidth = radius * (if (i % 5 == 0) 0.03f else 0.01f)
                    c.drawLine(cx + (radius * inner * sin(a)).toFloat(), cy - (radius * inner * cos(a)).toFloat(),
                        cx + (radius * sin(a)).toFloat(), cy - (radius * cos(a)).toFloat(), line)
                }
            }
        }
        if (qibla) {
            // A small Kaaba mark on the rim at the qibla direction (north up).
            val a = qiblaBearing() * PI / 180
            val qx = cx + (radius * sin(a)).toFloat()
            val qy = cy - (radius * cos(a)).toFloat()
            if (prefs.kaabaIcon) centerText(c, "🕋", qx, qy, radius * 0.14f, color, Typeface.DEFAULT)
            else { paint.color = Color.rgb(60, 200, 120); c.drawCircle(qx, qy, radius * 0.04f, paint) }
        }
        val minutes = cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND) / 60f
        val hours = cal.get(Calendar.HOUR) + minutes / 60f
        fun hand(turn: Float, length: Float, thick: Float, handColor: Int) {
            val a = turn * 2 * PI
            line.color = handColor
            line.strokeWidth = radius * thick
            line.strokeCap = Paint.Cap.ROUND
            c.drawLine(cx, cy, cx + (radius * length * sin(a)).toFloat(), cy - (radius * length * cos(a)).toFloat(), line)
        }
        hand(hours / 12, 0.5f, 0.06f, color)
        hand(minutes / 60, 0.78f, 0.04f, color)
        if (seconds) hand(cal.get(Calendar.SECOND) / 60f, 0.85f, 0.012f, Color.rgb(255, 90, 90))
        paint.color = color
        c.drawCircle(cx, cy, radius * 0.04f, paint)
    }

    private fun drawAlbum(c: Canvas, box: RectF, t: Long, color: Int) {
        if (AlbumStore.count(context) == 0) {
            line.color = color
            line.strokeWidth = 2 * density
            c.drawRoundRect(box, 12 * density, 12 * density, line)
            centerText(c, "+ افزودن عکس", box.centerX(), box.centerY(),
                fitText("+ افزودن عکس", box, textFace(), box.height() * 0.12f), color, textFace())
            return
        }
        val size = if (prefs.albumShape == 0 || prefs.albumShape == 1) min(box.width(), box.height())
            else AlbumPlayer.frameDimensions(1f, prefs.albumShape).let { min(box.width() / it.first, box.height() / it.second) }
        album.draw(c, t, box.centerX(), box.centerY(), size, prefs.albumShape, prefs.albumFrame, color, powerSaving())
    }

    /** Dates bits: 1 solar, 2 hijri, 4 gregorian; the personal layout may set its own. */
    private fun datesMask(layout: CustomClockLayout?) = layout?.dateMask?.takeIf { it >= 0 }
        ?: ((if (prefs.showDate) 1 else 0) or (if (prefs.showHijri) 2 else 0) or (if (prefs.showGregorian) 4 else 0))

    private fun dateLines(cal: Calendar, mask: Int): List<Pair<String, Boolean>> {
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        val j = Persian.toJalali(y, m, d)
        val h = Hijri.fromGregorian(y, m, d, prefs.hijriOffset)
        val holiday = Hijri.holiday(j[1], j[2], h)
        val lines = ArrayList<Pair<String, Boolean>>()
        if (mask and 1 != 0) lines += digits("${Persian.weekday(cal.get(Calendar.DAY_OF_WEEK))} ${j[2]} ${Persian.months[j[1] - 1]} ${j[0]}") to false
        if (mask and 2 != 0) lines += digits("${h[2]} ${Hijri.months[(h[1] - 1).coerceIn(0, 11)]} ${h[0]}") to false
        if (mask and 4 != 0) lines += digits("$d ${Gregorian.months[m - 1]} $y") to false
        if (holiday != null && lines.isNotEmpty()) lines += holiday to true
        return lines
    }

    private fun drawDates(c: Canvas, box: RectF, cal: Calendar, color: Int, mask: Int, rows: Boolean, face: Typeface) {
        val lines = dateLines(cal, mask)
        if (lines.isEmpty()) return
        if (rows) {
            val text = lines.joinToString("  ·  ") { it.first }
            centerText(c, text, box.centerX(), box.centerY(), fitText(text, box, face, box.height() * 0.4f), color, face)
            return
        }
        val step = box.height() / lines.size
        lines.forEachIndexed { i, (text, holiday) ->
            val rowBox = RectF(box.left, box.top + i * step, box.right, box.top + (i + 1) * step)
            centerText(c, text, rowBox.centerX(), rowBox.centerY(), fitText(text, rowBox, face, step * 0.6f),
                if (holiday) Color.rgb(255, 110, 110) else color, face)
        }
    }

    private fun drawPrayers(c: Canvas, box: RectF, cal: Calendar, t: Long, color: Int, face: Typeface) {
        val times = Prayers.times(city, cal, prefs)
        val slots = Prayers.Slot.entries
        val next = slots.firstOrNull { times.of(it) > t }
        val rows = slots.size + 1
        val step = box.height() / rows
        slots.forEachIndexed { i, slot ->
            val rowBox = RectF(box.left + box.width() * 0.15f, box.top + i * step, box.right - box.width() * 0.15f, box.top + (i + 1) * step)
            val bell = if (prefs.adhanMask and slot.bit != 0) "🔔 " else ""
            val text = "$bell${slot.label}  ${hmOf(times.of(slot))}"
            val rowColor = if (slot == next) color else Color.argb(150, Color.red(color), Color.green(color), Color.blue(color))
            centerText(c, text, rowBox.centerX(), rowBox.centerY(), fitText(text, rowBox, face, step * 0.6f), rowColor, face)
        }
        val target = next?.let { times.of(it) } ?: Prayers.times(city,
            (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }, prefs).fajr
        val left = ((target - t) / 60_000).coerceAtLeast(0)
        val name = (next ?: Prayers.Slot.FAJR).label
        val text = "تا ${name}: " + digits("%d:%02d".format(left / 60, left % 60))
        val rowBox = RectF(box.left, box.bottom - step, box.right, box.bottom)
        centerText(c, text, rowBox.centerX(), rowBox.centerY(), fitText(text, rowBox, face, step * 0.6f), color, face)
    }

    /** Sun path from sunrise to sunset, the sun on it, and sunrise/sunset times if asked for. */
    private fun drawSkyArc(c: Canvas, box: RectF, cal: Calendar, t: Long, color: Int) {
        val times = Prayers.times(city, cal, prefs)
        line.color = Color.argb(120, Color.red(color), Color.green(color), Color.blue(color))
        line.strokeWidth = 1.5f * density
        line.pathEffect = DashPathEffect(floatArrayOf(6 * density, 6 * density), 0f)
        val arc = RectF(box.left, box.top, box.right, box.bottom + box.height())
        c.drawArc(arc, 180f, 180f, false, line)
        line.pathEffect = null
        if (prefs.sunPos && t in times.sunrise..times.sunset) {
            val f = (t - times.sunrise).toFloat() / (times.sunset - times.sunrise).coerceAtLeast(1)
            val a = PI * (1 - f)
            paint.color = Color.rgb(255, 200, 60)
            c.drawCircle(arc.centerX() + (arc.width() / 2 * cos(a)).toFloat(),
                arc.centerY() - (arc.height() / 2 * sin(a)).toFloat(), 5 * density, paint)
        }
        if (prefs.showSunrise) {
            val size = box.height() * 0.3f
            centerText(c, "☀↑ " + hmOf(times.sunrise), box.right - box.width() * 0.05f, box.bottom - size, size, color, textFace())
            centerText(c, "☀↓ " + hmOf(times.sunset), box.left + box.width() * 0.05f, box.bottom - size, size, color, textFace())
        }
    }

    /** Night stars and moon, and the warm glow of dawn and sunset. */
    private fun drawSkyBackground(c: Canvas, t: Long) {
        val alt = SunCalc.sunPosition(t, city.lat, city.lon).alt
        val times = Prayers.times(city, Calendar.getInstance().apply { timeInMillis = t }, prefs)
        val morning = t < times.dhuhr
        val dawn = prefs.sunriseFx && morning && t in (times.sunrise - prefs.dawnMinutes * 60_000L)..times.sunrise + 20 * 60_000L
        val dusk = prefs.sunsetFx && !morning && alt in -6.0..6.0
        if (dawn || dusk) {
            val strength = (1 - kotlin.math.abs(alt) / 6).toFloat().coerceIn(0.15f, 1f)
            paint.shader = android.graphics.LinearGradient(0f, height.toFloat(), 0f, height * 0.55f,
                Color.argb((110 * strength).toInt(), 255, if (dawn) 150 else 90, 40), Color.TRANSPARENT,
                android.graphics.Shader.TileMode.CLAMP)
            c.drawRect(0f, height * 0.55f, width.toFloat(), height.toFloat(), paint)
            paint.shader = null
        }
        if (alt >= -6) return
        if (prefs.nightSky) {
            paint.color = Color.argb(90, 255, 255, 255)
            val random = java.util.Random(7)
            repeat(60) { c.drawCircle(random.nextFloat() * width, random.nextFloat() * height, density * (0.6f + random.nextFloat()), paint) }
        }
        if (prefs.moon) {
            val moon = SunCalc.moon(t, city.lat, city.lon)
            if (moon.alt > 0) {
                val r = 14 * density
                // East on the right: azimuth runs from south toward west.
                val x = (width * (0.5 - moon.az / 360)).toFloat().coerceIn(r, width - r)
                val y = (height * 0.35f * (1 - moon.alt / 90)).toFloat().coerceIn(r + height * 0.07f, height * 0.4f)
                paint.color = Color.rgb(230, 230, 210)
                c.drawCircle(x, y, r, paint)
                // The dark side: a shifted black disc, from the right before full moon and from the left after.
                paint.color = Color.BLACK
                val shift = (2 * r * moon.fraction).toFloat() * if (moon.phase < 0.5) -1 else 1
                if (moon.fraction < 0.97) c.drawCircle(x + shift, y, r, paint)
            }
        }
    }

    private fun drawBars(c: Canvas, r: Map<String, RectF>, color: Int, messages: Boolean) {
        val labels = mapOf(
            GuideActivity.KIND_NIGHT to "🌙 نماز شب",
            GuideActivity.KIND_AYAT to "🌘 نماز آیات",
            GuideActivity.KIND_PARENTS to "🤲 نماز والدین",
        )
        labels.forEach { (kind, label) ->
            val box = r[kind] ?: return@forEach
            centerText(c, label, box.centerX(), box.centerY(), fitText(label, box, textFace(), box.height() * 0.4f), color, textFace())
        }
        if (messages) {
            val text = Prefs.DEDICATION
            val box = RectF(0f, height - height * 0.08f, width.toFloat(), height.toFloat())
            centerText(c, text, box.centerX(), box.centerY(), fitText(text, box, textFace(), box.height() * 0.3f),
                Color.argb(160, 255, 255, 255), textFace())
        }
    }

    private fun drawCustom(c: Canvas, layout: CustomClockLayout, cal: Calendar, t: Long, color: Int, extras: Int) {
        val face = customFace(layout.font)
        for (part in CustomClockLayout.Part.entries) {
            if (!layout.visible(part)) continue
            val box = partRect(layout, part)
            when (part) {
                CustomClockLayout.Part.ALBUM -> drawAlbum(c, box, t, color)
                CustomClockLayout.Part.ANALOG -> drawAnalog(c, box, cal, color, 3,
                    layout.analogSeconds ?: prefs.analogSeconds, extras and 8 != 0)
                CustomClockLayout.Part.DIGITAL -> drawDigital(c, box, cal, color, 7, face, layout.stackedDigital)
                CustomClockLayout.Part.DATES -> drawDates(c, box, cal, color, datesMask(layout), layout.dateRows, face)
                CustomClockLayout.Part.PRAYERS -> drawPrayers(c, box, cal, t, color, face)
                CustomClockLayout.Part.TEXT -> if (layout.text.isNotBlank()) {
                    val lines = layout.text.lines()
                    val step = box.height() / lines.size
                    lines.forEachIndexed { i, text ->
                        val row = RectF(box.left, box.top + i * step, box.right, box.top + (i + 1) * step)
                        centerText(c, text, row.centerX(), row.centerY(), fitText(text, row, face, step * 0.7f), layout.textColor, face)
                    }
                }
            }
            if (editingCustom) {
                line.color = Color.rgb(120, 170, 255)
                line.strokeWidth = 1.5f * density
                line.pathEffect = DashPathEffect(floatArrayOf(8 * density, 5 * density), 0f)
                c.drawRect(box, line)
                line.pathEffect = null
                paint.textSize = 12 * density
                paint.color = Color.rgb(120, 170, 255)
                paint.textAlign = Paint.Align.RIGHT
                paint.typeface = Typeface.DEFAULT
                c.drawText(part.label, box.right - 4 * density, box.top + 14 * density, paint)
            }
        }
        if (extras and 4 != 0 && prefs.skyArc) {
            drawSkyArc(c, RectF(width * 0.1f, height * 0.9f, width * 0.9f, height * 0.98f), cal, t, color)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (hasAlbumInStyle()) album.reload() // a turn may bring in a layout that shows the album
        invalidate()
    }

    override fun onDetachedFromWindow() {
        stop()
        album.release()
        super.onDetachedFromWindow()
    }

    companion object {
        /** Names hitTest may return: AodActivity's zones and GuideActivity's kinds. */
        private val ZONES = setOf("prayer", "calendar", "exit", "menu", "adhan", "sound", "personal", "weather",
            "style", GuideActivity.KIND_NIGHT, GuideActivity.KIND_AYAT, GuideActivity.KIND_PARENTS)
    }
}
