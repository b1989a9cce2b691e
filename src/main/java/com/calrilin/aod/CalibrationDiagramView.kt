/*
 * Draws a horizontal figure-eight motion guide with an arrowhead and a tilted phone outline,
 * rebuilt from the view's size on every draw. Its stroke colour and dp sizes come from the
 * activity.
 */
package com.calrilin.aod

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Eight-shape motion guide used by the calibration sheet. */
class CalibrationDiagramView(private val activity: PrayerActivity) : View(activity) {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = activity.linkColor; strokeWidth = activity.dp(3)
        strokeCap = Paint.Cap.ROUND; style = Paint.Style.STROKE
    }
    private val route = Path()

    init { contentDescription = "مسیر حرکت گوشی به شکل عدد هشت افقی" }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f; val rx = width * .3f; val ry = height * .38f
        route.reset(); route.moveTo(cx, cy)
        // Each loop is two cubic curves that go out from the centre and return to it. The right
        // loop mirrors the left by flipping the sign of the x offsets.
        route.cubicTo(cx-rx, cy-2*ry, cx-1.65f*rx, cy+ry, cx-.78f*rx, cy+ry)
        route.cubicTo(cx-.5f*rx, cy+ry, cx-.16f*rx, cy+.3f*ry, cx, cy)
        route.cubicTo(cx+rx, cy-2*ry, cx+1.65f*rx, cy+ry, cx+.78f*rx, cy+ry)
        route.cubicTo(cx+.5f*rx, cy+ry, cx+.16f*rx, cy+.3f*ry, cx, cy)
        canvas.drawPath(route, pen)
        // Two short strokes at the left loop's lowest point form the arrowhead.
        val s = activity.dp(8); canvas.drawLine(cx-.78f*rx, cy+ry, cx-.78f*rx-s, cy+ry-s, pen)
        canvas.drawLine(cx-.78f*rx, cy+ry, cx-.78f*rx-s, cy+ry+s, pen)
        // Rotating by -27 degrees around the centre tilts the 18 by 32 dp phone outline, and
        // restore keeps that rotation off later draws.
        canvas.save(); canvas.rotate(-27f, cx, cy)
        canvas.drawRoundRect(cx-activity.dp(9), cy-activity.dp(16),
            cx+activity.dp(9), cy+activity.dp(16), activity.dp(3), activity.dp(3), pen)
        canvas.restore()
    }
}
