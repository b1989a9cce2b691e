/*
 * Runs an album slide-show that draws pictures into a clipped, framed shape on a canvas. reload()
 * takes the file list from AlbumStore, and preload() decodes the following picture on a single
 * worker thread. The decoded bitmap is applied in a main-thread post and wakes the host through
 * onReady. draw() promotes the waiting bitmap to current once the slide time has passed, and each
 * promotion queues the next decode. nextFrameDelay() tells the host how soon to redraw, and
 * release() drops the bitmaps and stops the worker.
 */
package com.calrilin.aod

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * Album mode: a slide-show of the album's pictures inside a frame.
 * Pictures are loaded at most one ahead.
 */
class AlbumPlayer(private val ctx: Context, private val onReady: () -> Unit) {

    /**
     * Supplies albumSeconds and albumTransition, which are read on every use, so changes apply
     * from the next frame or slide.
     */
    private val prefs = Prefs(ctx)
    private var files: List<File> = emptyList()
    /**
     * Position of cur in files; -1 means nothing has been shown yet, so the first preload picks
     * index 0.
     */
    private var index = -1
    private var cur: Bitmap? = null
    /**
     * The picture being replaced, kept so draw() can animate it out during the transition.
     */
    private var prev: Bitmap? = null
    private var next: Bitmap? = null
    /**
     * Time at which cur became current; both the slide timer and the transition progress are
     * measured from here.
     */
    private var shownAt = 0L
    /**
     * Transition animation for the current slide, in 0..10.
     */
    private var effect = 0
    private val rnd = Random()

    // single thread + generation counter: async results from a previous
    // album (or a released player) are discarded instead of overwriting state
    private var generation = 0
    private var io: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * True while a decode is queued or running, so at most one picture is loaded ahead.
     */
    private var loadingNext = false
    /**
     * Pictures that failed to decode in a row; once every file has failed, loading stops.
     */
    private var failed = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        // Multiplying every channel by 0xCC dims each picture to about 80% brightness.
        colorFilter = LightingColorFilter(0xCCCCCC, 0x000000) // slight dim
    }
    private val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Scratch objects reused on every frame, so drawing allocates nothing.
     */
    private val clip = Path()
    private val src = RectF()
    private val box = RectF()
    private val rr = RectF()
    private val m = Matrix()

    fun isEmpty() = files.isEmpty()

    fun reload() {
        val fresh = AlbumStore.files(ctx)
        // Same names in the same order means nothing changes; a reordered list restarts the album.
        if (fresh.map { it.name } == files.map { it.name }) return
        // Bumping the generation makes any decode still in flight recycle its bitmap instead of
        // landing in the new list.
        generation++
        loadingNext = false
        failed = 0
        files = fresh
        index = -1
        cur = null; prev = null; next = null
        if (fresh.isNotEmpty()) preload()
    }

    private fun preload() {
        // Skips the load if one is pending, if the album is empty, or if a single-image album is
        // already showing.
        if (loadingNext || files.isEmpty() || (files.size == 1 && cur != null)) return
        loadingNext = true
        // Loads the picture after the current one, wrapping round: with 3 files and index 2 this
        // is file 0.
        val i = (index + 1) % files.size
        val f = files[i]
        val gen = generation
        // release() shuts the executor down, so a fresh one is created if the player is used
        // again.
        if (io.isShutdown) io = Executors.newSingleThreadExecutor()
        io.execute {
            // A decode that throws is treated like one that returns null.
            val bmp = try { BitmapFactory.decodeFile(f.absolutePath) } catch (e: Exception) { null }
            main.post {
                if (gen != generation) { bmp?.recycle(); return@post }
                next = bmp
                loadingNext = false
                // A picture that can't be decoded is passed over: the index moves onto it, so the
                // following file is loaded next.
                failed = if (bmp == null) failed + 1 else 0
                if (bmp == null && failed < files.size) { index = i; preload() }
                // The first picture is shown at once; later pictures only wake the host if the
                // current slide is already overdue.
                if (cur == null) { advance(System.currentTimeMillis()); onReady() }
                else if (bmp != null && System.currentTimeMillis() - shownAt >= slideDuration()) onReady()
            }
        }
    }

    private fun advance(now: Long) {
        // Without a decoded picture waiting, the current slide simply stays up longer.
        val n = next ?: return
        prev = cur; cur = n; next = null
        index = (index + 1) % files.size
        shownAt = now
        val fixed = prefs.albumTransition
        // A stored transition of 0..10 is used for every slide; any other value, including 11,
        // draws a random effect.
        effect = if (fixed in 0 until EFFECTS) fixed else rnd.nextInt(EFFECTS)
        // Swapping in the new picture immediately starts decoding the one after it.
        preload()
    }

    /** Cadence hint: ms until the next useful frame (slide swap / end of
     *  transition), 33 while animating, or null while idle (also for
     *  single-image albums). */
    fun nextFrameDelay(now: Long, powerSaving: Boolean): Long? {
        if (cur == null || files.size < 2) return null
        val age = now - shownAt
        // A transition is running only when there is an outgoing picture and less than
        // TRANSITION_MS has passed.
        val transitioning = prev != null && age < TRANSITION_MS
        // Power saving and the no-transition setting (11) skip animation, so there is no need to
        // redraw at about 30 fps.
        if (transitioning && !powerSaving && prefs.albumTransition != EFFECTS) return 33
        // With a 10 s slide shown 4000 ms ago, this gives 6000 ms; power saving raises small waits
        // to at least 1 s.
        val untilSwap = slideDuration() - age
        // Once the slide is overdue but the next picture is not ready, the preload post calls
        // onReady when it is.
        if (untilSwap <= 0 && next == null) return null // hold until decode lands
        return untilSwap.coerceAtLeast(if (powerSaving) 1000 else 16)
    }

    private fun slideDuration() = prefs.albumSeconds * 1000L

    /** shape selects the clip: 0 circle, 4 oval, others a rounded rectangle;
     *  photos are center-cropped so they keep their aspect. */
    fun draw(c: Canvas, now: Long, cx: Float, cy: Float, size: Float,
             shape: Int, frameStyle: Int, accent: Int, powerSaving: Boolean) {
        if (files.isEmpty()) return
        // The slide advances only when it is due and the next bitmap exists, so a slow decode
        // holds the current picture.
        if (now - shownAt >= slideDuration() && next != null) advance(now)
        val img = cur ?: return

        // For shape 2 and size 100, the frame is 135 by 90.
        val (w, h) = frameDimensions(size, shape)
        box.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
        val cr = min(w, h) * 0.06f

        clip.reset()
        when (shape) {
            // Shape 0 always gets a square frame, so w / 2 is the radius.
            0 -> clip.addCircle(cx, cy, w / 2, Path.Direction.CW)
            4 -> clip.addOval(box, Path.Direction.CW)
            else -> clip.addRoundRect(box, cr, cr, Path.Direction.CW)
        }

        // Transition progress from 0 to 1: 450 ms into a 900 ms transition gives 0.5, which the
        // smooth-step also maps to 0.5.
        val p = if (powerSaving || prefs.albumTransition == EFFECTS || prev == null) 1f
        else ((now - shownAt) / TRANSITION_MS.toFloat()).coerceIn(0f, 1f)
        val e = p * p * (3f - 2f * p) // smooth-step

        c.save()
        c.clipPath(clip)
        // Black fills any part of the clip that a sliding or shrinking layer leaves uncovered.
        c.drawColor(Color.BLACK)
        val old = prev
        // The old picture fades or moves out with the reverse weight and stops being drawn once
        // the new one is fully in.
        if (e < 1f && old != null) drawLayer(c, old, cx, cy, 1f - e, out = true)
        drawLayer(c, img, cx, cy, e, out = false)
        c.restore()

        drawFrame(c, shape, frameStyle, accent, min(w, h))
    }

    /** ref: the smaller frame dimension, used as the frame's thickness reference. */
    private fun drawFrame(c: Canvas, shape: Int, style: Int, accent: Int, ref: Float) {
        if (style == 5) return // none
        val col: Pair<Int, Int>
        val strokeF: Float
        when (style) {
            0 -> { col = Color.rgb(232, 194, 90) to Color.rgb(255, 233, 168); strokeF = 0.035f }  // gold
            1 -> { col = Color.rgb(200, 204, 212) to Color.rgb(242, 244, 248); strokeF = 0.035f } // silver
            2 -> { col = Color.rgb(122, 74, 34) to Color.rgb(194, 138, 82); strokeF = 0.075f }    // wood
            3 -> { col = Color.rgb(244, 242, 236) to 0; strokeF = 0.07f }
            4 -> { col = accent to accent; strokeF = 0.012f }
            else -> { col = accent to accent; strokeF = 0.035f } // accent
        }
        // Gold on a 200 px frame gives a 7 px stroke.
        val th = strokeF * ref
        frame.color = col.first; frame.alpha = 235; frame.strokeWidth = th
        // Moving the rectangle out by half the stroke puts the stroke's inner edge on the picture
        // edge.
        shapeStroke(c, shape, th / 2f)
        if (col.second != 0x000000) {
            frame.color = col.second
            frame.alpha = if (style == 4) 235 else 130
            val th2 = (if (style == 4) 0.012f else 0.008f) * ref
            frame.strokeWidth = th2
            // The thin highlight sits 4.5% of ref outside the box for style 4; for the others it
            // is pulled 2.5% of ref inward, over the picture's edge.
            shapeStroke(c, shape, if (style == 4) ref * 0.045f else -ref * 0.025f)
        }
    }

    private fun shapeStroke(c: Canvas, shape: Int, off: Float) {
        rr.set(box.left - off, box.top - off, box.right + off, box.bottom + off)
        // The corner radius is taken from the offset rectangle, so the outer rings stay rounded in
        // proportion.
        val cr = min(rr.width(), rr.height()) * 0.065f
        when (shape) {
            0 -> c.drawCircle(rr.centerX(), rr.centerY(), rr.width() / 2, frame)
            4 -> c.drawOval(rr, frame)
            else -> c.drawRoundRect(rr, cr, cr, frame)
        }
    }

    private fun drawLayer(c: Canvas, b: Bitmap, cx: Float, cy: Float, k: Float, out: Boolean) {
        val bw = box.width(); val bh = box.height()
        // center-crop source rect matching the frame's aspect (no warp)
        val target = bw / bh
        var sw = b.width.toFloat(); var sh = b.height.toFloat()
        // Crops the source to the frame's aspect: a 4000x3000 photo in a 135x90 frame keeps the
        // full width and 2666.7 px of height, starting at y 166.7.
        if (sw / sh > target) sw = sh * target else sh = sw / target
        src.set((b.width - sw) / 2, (b.height - sh) / 2,
            (b.width + sw) / 2, (b.height + sh) / 2)
        m.setRectToRect(src, box, Matrix.ScaleToFit.FILL)
        // The offset shrinks to zero as k reaches 1, so every effect ends with the picture exactly
        // on the box.
        val inv = 1f - k

        // The paint is shared by both layers, so alpha is reset before each layer picks its
        // effect.
        paint.alpha = 255
        if (!out) {
            when (effect) {
                0 -> paint.alpha = (255 * k).toInt()
                1 -> m.postTranslate(-bw * inv, 0f)
                2 -> m.postTranslate(bw * inv, 0f)
                3 -> m.postTranslate(0f, bh * inv)
                4 -> { val s = 0.7f * k + 0.3f; m.postScale(s, s, cx, cy); paint.alpha = (255 * k).toInt() }
                5 -> { val s = 1.6f - 0.6f * k; m.postScale(s, s, cx, cy); paint.alpha = (255 * k).toInt() }
                6 -> { m.postRotate(-90f * inv, cx, cy); val s = 0.5f + 0.5f * k
                    m.postScale(s, s, cx, cy); paint.alpha = (255 * k).toInt() }
                // The 0.02 floor keeps the matrix from collapsing to zero width at the start.
                7 -> m.postScale(max(0.02f, k), 1f, cx, cy)        // page turn
                8 -> m.postTranslate(0f, -bh * inv)                // from top
                9 -> { m.postTranslate(-bw * inv, bh * inv); paint.alpha = (255 * k).toInt() } // diagonal
                10 -> { m.postScale(1f, max(0.02f, k), cx, cy); paint.alpha = (255 * k).toInt() } // vertical open
                else -> m.postScale(max(0.02f, k), 1f, cx, cy)
            }
        } else { // outgoing layer
            when (effect) {
                // The outgoing picture moves the same way as the incoming one, so the two slide
                // together.
                1 -> m.postTranslate(bw * inv, 0f)
                2 -> m.postTranslate(-bw * inv, 0f)
                3 -> m.postTranslate(0f, -bh * inv)
                7 -> m.postScale(max(0.02f, k), 1f, cx, cy)
                else -> paint.alpha = (255 * k).toInt()
            }
        }
        c.drawBitmap(b, m, paint)
    }

    fun release() {
        // Pending decode posts see a new generation and recycle their bitmaps.
        generation++
        io.shutdownNow()
        cur = null; prev = null; next = null
        files = emptyList()
        loadingNext = false
    }

    companion object {
        const val TRANSITION_MS = 900L
        /**
         * Random selection covers effects 0..10; 11 turns animation off.
         */
        const val EFFECTS = 11 // trailing "none" option is index 11

        val EFFECT_NAMES: Array<String> = arrayOf("\u062a\u0635\u0627\u062f\u0641\u06cc",
            "\u0645\u062d\u0648 \u0634\u062f\u0646", "\u0627\u0632 \u0686\u067e",
            "\u0627\u0632 \u0631\u0627\u0633\u062a", "\u0627\u0632 \u067e\u0627\u06cc\u06cc\u0646",
            "\u0628\u0632\u0631\u06af \u0634\u062f\u0646", "\u06a9\u0648\u0686\u06a9 \u0634\u062f\u0646",
            "\u0686\u0631\u062e\u0634", "\u0648\u0631\u0642 \u062e\u0648\u0631\u062f\u0646",
            "\u0627\u0632 \u0628\u0627\u0644\u0627", "\u0645\u0648\u0631\u0628",
            "\u0628\u0627\u0632 \u0634\u062f\u0646 \u0639\u0645\u0648\u062f\u06cc",
            "\u0628\u062f\u0648\u0646 \u0627\u0641\u06a9\u062a")

        /**
         * Shape 2 is landscape, 3 portrait, 4 a wide oval, and the rest are square.
         */
        fun frameDimensions(size: Float, shape: Int): Pair<Float, Float> = when (shape) {
            2 -> 1.35f * size to 0.9f * size
            3 -> 0.8f * size to 1.1f * size
            4 -> 1.25f * size to 0.9f * size
            else -> size to size
        }
    }
}
