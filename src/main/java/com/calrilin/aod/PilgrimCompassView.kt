/*
 * Draws a compass dial for a device heading, with the degree ring, letters and main needle turned
 * by the azimuth so the current heading sits at the top. Setting the azimuth or any of the three
 * bearings calls invalidate, and onDraw then rebuilds the whole picture in a fixed order: ring and
 * ticks, numbers and letters, bearing needles, orbiting markers with their Persian labels, the
 * main needle, the "شمال" label and finally the pivot dot. Every position uses the same rule:
 * angle 0 points up and larger angles turn clockwise, and y is subtracted because canvas y grows
 * downward. Sizes are fractions of the dial radius, and the companion marker functions draw at
 * whatever origin and scale they are given.
 */
package com.calrilin.aod

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

// Compass dial: a degree ring that turns with the azimuth, a main north/south needle, and
// bearing needles plus orbiting markers for the Qibla, Mashhad and Karbala.
class PilgrimCompassView(ctx: Context) : View(ctx) {

    /** Azimuth in degrees (0 = north). */
    var azimuth: Float = 0f
        set(v) {
            // No normalisation is needed, because the azimuth is only used inside sin and cos of
            // angle differences, so 370 draws the same as 10.
            field = v
            invalidate()
        }

    /** Bearings in degrees. Null hides the needle and marker. */
    var mashhadBearing: Float? = null
        set(v) {
            // onDraw only uses this as (bearing - azimuth), so it must be in the same degree frame
            // as the azimuth.
            field = v
            invalidate()
        }

    var karbalaBearing: Float? = null
        set(v) {
            field = v
            invalidate()
        }

    var qiblaBearing: Float? = null
        set(v) {
            field = v
            invalidate()
        }

    // Ring + ticks + needle pin.
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 10f
        color = Color.rgb(0x90, 0xA4, 0xAE)
    }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f
        color = Color.rgb(0x60, 0x7D, 0x8B)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; color = Color.rgb(0xEC, 0xEF, 0xF1); isFakeBoldText = true
    }
    /**
     * The copy takes the settings text has when it is built (centre alignment, colour); text sizes
     * are still set per paint in onDraw.
     */
    private val number = Paint(text).apply {    // Western tick numbers (000..350)
        isFakeBoldText = false
    }
    private val faceN = Paint(text).apply { color = Color.rgb(0xFF, 0x52, 0x52) }
    private val faceS = Paint(text).apply { color = Color.rgb(0x64, 0xB5, 0xF6) }
    private val needleN = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xE5, 0x39, 0x35) }
    private val needleS = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xEC, 0xEF, 0xF1) }
    private val needleEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f; color = Color.rgb(0x26, 0x32, 0x38)
    }
    private val pivot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xB0, 0xBE, 0xC5) }
    private val qiblaNeedle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x21, 0x21, 0x21) }
    private val qiblaNeedleEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f; color = Color.rgb(0xD4, 0xAF, 0x37)
    }
    private val mashhadNeedle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x43, 0xA0, 0x47) }
    private val karbalaNeedle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xD4, 0xAF, 0x37) }
    /**
     * The colour is reassigned just before each marker label is drawn, so each label keeps its own
     * tint.
     */
    private val pinLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Bounded by the available width and 42% of the screen height.
        val maxSize = (resources.displayMetrics.heightPixels * 0.42f).toInt()
        // For example, a 1080 px width on a 2400 px tall screen gives maxSize 1008, so the size
        // is 1008. A zero width spec falls back to maxSize alone.
        val size = if (w > 0) minOf(w, maxSize) else maxSize
        // The width can exceed the size but is never smaller, so the view is at least as wide as
        // it is tall and onDraw's min(width, height) gives the dial radius.
        setMeasuredDimension(w.coerceAtLeast(size), size)
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The dial leaves room for the markers that orbit outside its ring.
        val r = minOf(width, height) / 2f * 0.66f
        text.textSize = 0.11f * r
        faceN.textSize = 0.15f * r
        // South takes the smaller plain-letter size, so only N is enlarged.
        faceS.textSize = text.textSize
        pinLabelPaint.textSize = faceN.textSize
        number.textSize = 0.105f * r

        // Ring.
        c.drawCircle(cx, cy, r, rim)
        c.drawCircle(cx, cy, 0.97f * r, tick)

        // Degree ring: a tick every 10 degrees, a longer tick and a number every 30.
        for (d in 0..350 step 10) {
            val major = (d % 30 == 0)
            val inner = r * (if (major) 0.10f else 0.05f)
            // Subtracting the azimuth turns the ring against the heading. With an azimuth of 90,
            // the 90 tick gets angle 0 and is drawn at the top.
            val ang = Math.toRadians((d - azimuth).toDouble())
            // The outer end lies on the ring and the inner end is pulled toward the centre by 10%
            // of r for major ticks or 5% for minor ones.
            c.drawLine(cx + (r * sin(ang)).toFloat(), cy - (r * cos(ang)).toFloat(),
                cx + ((r - inner) * sin(ang)).toFloat(), cy - ((r - inner) * cos(ang)).toFloat(), tick)
            // The numbers are padded to three digits, so 30 is drawn as "030", and they sit at
            // 1.15r, outside the ring.
            if (major) dirLabel(c, cx, cy, r * 1.15f, d.toFloat(), d.toString().padStart(3, '0'), number)
        }
        // Compass letters hug closer to the ring than the degree numbers.
        dirLabel(c, cx, cy, r * 0.82f, 0f, "N", faceN)
        dirLabel(c, cx, cy, r * 0.82f, 90f, "E", text)
        dirLabel(c, cx, cy, r * 0.82f, 180f, "S", faceS)
        dirLabel(c, cx, cy, r * 0.82f, 270f, "W", text)

        // All three bearing needles are 0.62r long, shorter than the 0.66r main needle drawn
        // later, so the main needle's tips stay visible. Only the Qibla needle gets an outline,
        // and later needles paint over earlier ones.
        qiblaBearing?.let { brng ->
            drawDirNeedle(c, cx, cy, r * 0.62f, brng - azimuth, qiblaNeedle, qiblaNeedleEdge)
        }

        mashhadBearing?.let { b -> drawDirNeedle(c, cx, cy, r * 0.62f, b - azimuth, mashhadNeedle, null) }
        karbalaBearing?.let { b -> drawDirNeedle(c, cx, cy, r * 0.62f, b - azimuth, karbalaNeedle, null) }

        // Markers orbiting outside the ring, each with its label below.
        val markerS = r * 0.24f
        // The label's baseline is 1.6 marker units below the marker centre, which keeps it clear
        // of the shrine drawing.
        val labelGap = markerS * 1.6f
        mashhadBearing?.let { b ->
            val (px, py) = around(cx, cy, r * 1.22f, b - azimuth)
            drawMashhad(c, px, py, markerS)
            pinLabelPaint.color = Color.rgb(0x81, 0xC7, 0x84)
            c.drawText("مشهد", px, py + labelGap, pinLabelPaint)
        }
        karbalaBearing?.let { b ->
            val (px, py) = around(cx, cy, r * 1.22f, b - azimuth)
            // The density is passed on so the Karbala outline keeps a constant physical stroke
            // width instead of scaling with r.
            val den = resources.displayMetrics.density
            drawKarbala(c, px, py, markerS, den)
            pinLabelPaint.color = Color.rgb(0xE8, 0xC2, 0x5A)
            c.drawText("کربلا", px, py + labelGap, pinLabelPaint)
        }
        qiblaBearing?.let { b ->
            val (px, py) = around(cx, cy, r * 1.22f, b - azimuth)
            // The Kaaba is sized from r, not markerS, and its label sits one full s below the
            // marker centre.
            val s = r * 0.42f
            drawKaaba(c, px, py, s)
            pinLabelPaint.color = Color.rgb(0xE8, 0xC2, 0x5A)
            c.drawText("قبله", px, py + s, pinLabelPaint)
        }

        val needleLen = r * 0.66f
        // The main needle is drawn after the markers, so it covers them where they overlap.
        mainNeedle(c, cx, cy, needleLen)
        // "شمال" sits just past the needle tip and is drawn over the markers.
        run {
            // The label sits 0.9 of the N letter size beyond the needle tip, along the same north
            // angle the needle uses.
            val gap = needleLen + faceN.textSize * 0.9f
            val ang = Math.toRadians((0f - azimuth).toDouble())
            c.drawText("شمال",
                cx + (gap * sin(ang)).toFloat(),
                cy - (gap * cos(ang)).toFloat()
                    - (faceN.descent() + faceN.ascent()) / 2,
                faceN)
        }

        // The pivot is drawn last to cover the point where the needle halves and bearing needles
        // meet.
        c.drawCircle(cx, cy, r * 0.045f, pivot)
    }

    /** Point at radius [r] and angle [deg] (0 = up) around (cx, cy). */
    private fun around(cx: Float, cy: Float, r: Float, deg: Float): Pair<Float, Float> {
        // This uses the same up-is-zero, clockwise rule as the ring. For example, deg 90 with
        // radius 10 gives (cx + 10, cy).
        val ang = Math.toRadians(deg.toDouble())
        return (cx + (r * sin(ang)).toFloat()) to (cy - (r * cos(ang)).toFloat())
    }

    /**
     * The deg given here is a world angle and the azimuth is subtracted inside, unlike
     * drawDirNeedle, which takes an angle already made relative. Subtracting (descent + ascent) /
     * 2 centres the text vertically on the point, because ascent is negative.
     */
    private fun dirLabel(c: Canvas, cx: Float, cy: Float, r: Float,
                         deg: Float, t: String, p: Paint) {
        val ang = Math.toRadians((deg - azimuth).toDouble())
        c.drawText(t,
            cx + (r * sin(ang)).toFloat(),
            cy - (r * cos(ang)).toFloat() - (p.descent() + p.ascent()) / 2, p)
    }

    /** Thin arrow for a qibla/holy-site bearing, [deg] relative to the top of the view. */
    private fun drawDirNeedle(c: Canvas, cx: Float, cy: Float, len: Float,
                              deg: Float, fill: Paint, edge: Paint?) {
        // The outline runs from the tip to one base point, through the centre, to the other base
        // point and back. Both base points lie on a line through the centre, so the shape is a
        // thin triangle with a base 2 * baseHalf wide.
        val ang = Math.toRadians(deg.toDouble())
        val tx = cx + (len * sin(ang)).toFloat()
        val ty = cy - (len * cos(ang)).toFloat()
        // Adding a quarter turn gives the direction perpendicular to the needle, along which the
        // base points are offset.
        val perpAng = ang + Math.PI / 2
        val baseHalf = len * 0.13f
        val p = Path().apply {
            moveTo(tx, ty)
            lineTo(cx + (baseHalf * sin(perpAng)).toFloat(), cy - (baseHalf * cos(perpAng)).toFloat())
            lineTo(cx, cy)
            lineTo(cx - (baseHalf * sin(perpAng)).toFloat(), cy + (baseHalf * cos(perpAng)).toFloat())
            close()
        }
        c.drawPath(p, fill)
        if (edge != null) c.drawPath(p, edge)
    }

    /** The main needle: red north half, light south half. */
    private fun mainNeedle(c: Canvas, cx: Float, cy: Float, len: Float) {
        // Both halves share the same base points, set perpendicular to north. The south half is
        // drawn first, so the north half and its edge lie on top where they meet.
        val nAng = Math.toRadians((0f - azimuth).toDouble())
        val sAng = Math.toRadians((180f - azimuth).toDouble())
        val perpAng = nAng + Math.PI / 2
        val hw = len * 0.11f
        val lx = cx + (hw * sin(perpAng)).toFloat();  val ly = cy - (hw * cos(perpAng)).toFloat()
        val rx = cx - (hw * sin(perpAng)).toFloat();  val ry = cy + (hw * cos(perpAng)).toFloat()
        val north = Path().apply {
            moveTo(cx + (len * sin(nAng)).toFloat(), cy - (len * cos(nAng)).toFloat())
            lineTo(lx, ly); lineTo(cx, cy); lineTo(rx, ry); close()
        }
        val south = Path().apply {
            moveTo(cx + (len * sin(sAng)).toFloat(), cy - (len * cos(sAng)).toFloat())
            lineTo(lx, ly); lineTo(cx, cy); lineTo(rx, ry); close()
        }
        c.drawPath(south, needleS)
        c.drawPath(south, needleEdge)
        c.drawPath(north, needleN)
        c.drawPath(north, needleEdge)
    }

    companion object {
        /**
         * One flag paint in the companion serves both shrine markers, so they always use the same
         * red.
         */
        private val flag = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xE5, 0x39, 0x35) }

        /** Mashhad shrine marker: twin minarets, a dome and a red flag, centred at (x, y)
         *  and drawn at scale [u]. */
        fun drawMashhad(c: Canvas, x: Float, y: Float, u: Float) {
            // These paints are created on every call, so each marker draw allocates them again.
            val green = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x43, 0xA0, 0x47) }
            val trim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x81, 0xC7, 0x84); strokeWidth = 0.06f * u }
            // All coordinates below are relative to the marker centre, and restore removes the
            // translation before the caller draws the label.
            c.save(); c.translate(x, y)
            // twin minarets
            for (off in floatArrayOf(-1.05f * u, -0.6f * u)) {
                c.drawRoundRect(off - 0.10f * u, -0.15f * u, off + 0.10f * u, 0.75f * u, 0.05f * u, 0.05f * u, green)
                c.drawCircle(off, -0.25f * u, 0.13f * u, green)
            }
            // dome
            val dx = 0.15f * u; val dR = 0.6f * u
            // The dome circle and the rectangle below its centre together form a domed body whose
            // base is at 0.75u.
            c.drawCircle(dx, 0.15f * u, dR, green)
            c.drawRect(dx - dR, 0.15f * u, dx + dR, 0.75f * u, green)
            // mast with the flag
            val mastFootY = -0.45f * u; val mastHeadY = -0.80f * u
            c.drawLine(dx, mastFootY, dx, mastHeadY, trim)
            val flagPath = Path().apply {
                // The flag is a triangle from the mast head out to x = dR and back to the mast at
                // -0.58u.
                moveTo(dx, mastHeadY); lineTo(dR, -0.68f * u); lineTo(dx, -0.58f * u); close()
            }
            c.drawPath(flagPath, flag)
            c.restore()
        }

        /** Karbala shrine marker in gold outline: a minaret, a dome and a red flag, centred at
         *  (x, y) and drawn at scale [u]; the line width follows the screen [density]. */
        fun drawKarbala(c: Canvas, x: Float, y: Float, u: Float, density: Float) {
            // All parts of this marker are stroked, not filled, with a width of 1.8 dp converted
            // to pixels.
            val ln = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 1.8f * density; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
                color = Color.rgb(0xE8, 0xC2, 0x5A)
            }
            c.save(); c.translate(x, y)
            // minaret
            c.drawRoundRect(-0.94f * u, -0.1f * u, -0.76f * u, 0.7f * u, 0.04f * u, 0.04f * u, ln)
            c.drawCircle(-0.85f * u, -0.2f * u, 0.11f * u, ln)
            // dome
            val dx = 0.1f * u; val r = 0.55f * u; val springY = 0.7f * u
            // The dome is an outlined circle closed at its base by a horizontal line at springY,
            // which is 0.7u.
            c.drawCircle(dx, 0.15f * u, r, ln)
            c.drawLine(dx - r, springY, dx + r, springY, ln)
            // mast with the flag
            val mastHeadY = -0.75f * u
            c.drawLine(dx, -0.4f * u, dx, mastHeadY, ln)
            val flagUp = Path().apply {
                moveTo(dx, mastHeadY); lineTo(0.5f * u, -0.63f * u); lineTo(dx, -0.53f * u); close()
            }
            c.drawPath(flagUp, flag)
            c.restore()
        }

        /** Qibla marker: the Kaaba as a black block with a gold band, centred at (x, y)
         *  and drawn at size [s]. */
        fun drawKaaba(c: Canvas, x: Float, y: Float, s: Float) {
            // Black fill with a light outline; the gold band is the one accent.
            val black = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x10, 0x10, 0x10) }
            // The stroke width scales with s, so the outline stays in proportion at any marker
            // size.
            val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 0.03f * s
                color = Color.rgb(0xB0, 0xB0, 0xB0)
            }
            val gold = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xD4, 0xAF, 0x37) }
            // The block is 0.64s wide and 0.56s tall around (x, y). This function translates
            // nothing, because it uses x and y directly.
            val w = s * 0.32f; val h = s * 0.28f
            val top = y - h; val bot = y + h
            c.drawRect(x - w, top, x + w, bot, black)
            c.drawRect(x - w, top, x + w, bot, outline)
            // Gold band across the upper part of the block.
            val bandTop = top + (bot - top) * 0.32f
            val bandBot = top + (bot - top) * 0.42f
            c.drawRect(x - w, bandTop, x + w, bandBot, gold)
        }
    }
}
