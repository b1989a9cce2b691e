/*
 * Holds where each dashboard part sits and how the dashboard is drawn, and turns that state into a
 * JSON string and back. defaults builds one Placement per Part for landscape or portrait. decode
 * starts from those defaults, overwrites each placement it can parse, clamping the values, and
 * then reads the other settings. encode writes the same keys that decode reads. decode also
 * accepts a bare positions string with no JSON around it, and in that case keeps the default
 * settings.
 */
package com.calrilin.aod

import android.graphics.Color
import org.json.JSONObject

/** Positions of the dashboard parts and their display settings. */
class CustomClockLayout(private val placements: List<Placement>) {
    enum class Part(val label: String) {
        ALBUM("آلبوم عکس"), ANALOG("ساعت عقربه‌ای"), DIGITAL("ساعت دیجیتال"), DATES("تاریخ‌ها"), PRAYERS("اوقات شرعی"), TEXT("متن دلخواه");
        /**
         * Gives each part its own flag for the masks: ALBUM (ordinal 0) is 1 and PRAYERS (ordinal
         * 4) is 16.
         */
        val bit get() = 1 shl ordinal
    }

    data class Placement(
        var x: Float,
        var y: Float,
        /** Main size of the part. */
        var size: Float,
        /** Optional second dimension, 0 by default. */
        var height: Float = 0f,
    )

    /**
     * Looks a placement up by ordinal, so the list must hold one entry per Part in declaration
     * order.
     */
    operator fun get(part: Part) = placements[part.ordinal]

    var visibleMask = -1
    /**
     * A negative mask, such as the starting -1, counts as unset, and DEFAULT_PARTS is used, which
     * has all six bits set; otherwise only the part's own bit is tested.
     */
    fun visible(part: Part) = (if (visibleMask < 0) DEFAULT_PARTS else visibleMask) and part.bit != 0
    var dateMask = -1
    var dateRows = true
    var stackedDigital = false
    var text = ""
    var textColor = Color.WHITE
    var backgroundColor = Color.BLACK
    /** Null when not set; encoded as JSON null. */
    var analogSeconds: Boolean? = null
    var showUnread = true
    var font = 0
    var extrasMask = -1

    /**
     * Positions are written in Part order, which is the order decode uses to match them back by
     * index.
     */
    fun encode(): String = JSONObject()
        .put("positions", placements.joinToString(";") { "${it.x},${it.y},${it.size},${it.height}" })
        .put("visible", visibleMask).put("dates", dateMask).put("dateRows", dateRows)
        .put("stacked", stackedDigital).put("text", text).put("color", textColor)
        .put("analogSeconds", analogSeconds ?: JSONObject.NULL).put("unread", showUnread)
        .put("font", font).put("extras", extrasMask).put("background", backgroundColor)
        .toString()

    companion object {
        val ESSENTIAL_PARTS = Part.ALBUM.bit or Part.ANALOG.bit or Part.DIGITAL.bit
        private val DEFAULT_PARTS = ESSENTIAL_PARTS or Part.DATES.bit or Part.PRAYERS.bit or Part.TEXT.bit
        val FONT_NAMES = arrayOf("معمولی", "باریک", "پررنگ", "سریف", "تک‌عرض")

        /** Default placements, one per [Part] in declaration order. */
        fun defaults(landscape: Boolean) = CustomClockLayout(if (landscape) listOf(
            Placement(.5f, .20f, .27f), Placement(.76f, .42f, .60f),
            Placement(.25f, .28f, .86f, .25f), Placement(.25f, .47f, .85f, .13f),
            Placement(.25f, .67f, .90f, .23f), Placement(.75f, .76f, .65f, .12f),
        ) else listOf(
            Placement(.23f, .25f, .35f), Placement(.69f, .27f, .48f),
            Placement(.5f, .48f, .82f, .22f), Placement(.5f, .59f, .88f, .17f),
            Placement(.5f, .74f, .88f, .30f), Placement(.5f, .115f, .82f, .12f),
        ))

        fun decode(encoded: String?, landscape: Boolean): CustomClockLayout {
            val layout = defaults(landscape)
            if (encoded == null) return layout
            // Only text that starts with "{" is parsed as JSON; if that parse fails, the whole
            // string is treated as positions.
            val json = if (encoded.startsWith("{")) runCatching { JSONObject(encoded) }.getOrNull() else null
            // A JSON object with no positions key gives an empty string, and no placement changes.
            val positions = json?.optString("positions") ?: encoded
            positions.split(';').forEachIndexed { index, item ->
                val fields = item.split(',')
                // Items past the sixth part are ignored.
                if (index !in Part.entries.indices) return@forEachIndexed
                // An item without a finite x, y or size is skipped and keeps its default; a
                // missing height becomes 0.
                val x = fields.getOrNull(0)?.toFloatOrNull()?.takeIf { it.isFinite() } ?: return@forEachIndexed
                val y = fields.getOrNull(1)?.toFloatOrNull()?.takeIf { it.isFinite() } ?: return@forEachIndexed
                val size = fields.getOrNull(2)?.toFloatOrNull()?.takeIf { it.isFinite() } ?: return@forEachIndexed
                val height = fields.getOrNull(3)?.toFloatOrNull()?.takeIf { it.isFinite() } ?: 0f
                layout[Part.entries[index]].apply {
                    // For example, "1.4,0.5,0.01" gives x 1, y 0.5 and size 0.08 after clamping.
                    this.x = x.coerceIn(0f, 1f)
                    this.y = y.coerceIn(0f, 1f)
                    this.size = size.coerceIn(0.08f, 3f)
                    this.height = height.coerceIn(0f, 3f)
                }
            }
            json?.let {
                // A missing key gives -1, which includes every essential bit, so it stays -1 and
                // means unset.
                layout.visibleMask = it.optInt("visible", -1)
                // A mask hiding the photo and both clocks falls back to the default parts.
                if (layout.visibleMask and ESSENTIAL_PARTS == 0) layout.visibleMask = DEFAULT_PARTS
                layout.dateMask = it.optInt("dates", -1)
                layout.dateRows = it.optBoolean("dateRows", true)
                layout.stackedDigital = it.optBoolean("stacked", false)
                layout.text = it.optString("text")
                layout.textColor = it.optInt("color", Color.WHITE)
                layout.backgroundColor = it.optInt("background", Color.BLACK)
                // A missing font gives 0, and any value outside 0..4 is clamped into that range.
                layout.font = it.optInt("font").coerceIn(FONT_NAMES.indices)
                // isNull is true for both a missing key and a JSON null, so both give null.
                layout.analogSeconds = if (it.isNull("analogSeconds")) null else it.optBoolean("analogSeconds")
                layout.showUnread = it.optBoolean("unread", true)
                layout.extrasMask = it.optInt("extras", -1)
            }
            return layout
        }
    }
}
