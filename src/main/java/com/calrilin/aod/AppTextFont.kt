/*
 * Chooses the typeface for app text on each call from the textFont preference. Bundled fonts are
 * cached per id in a map. The single custom font file is loaded again only when its modification
 * time changes, and the result is kept even when it is null. All state lives in this object, and
 * get is synchronized over it.
 */
package com.calrilin.aod

import android.content.Context
import android.graphics.Typeface
import java.io.File

/**
 * Resolves the typeface for the app's text from the text-font preference:
 * none for "default", a cached asset font for the bundled ones, otherwise a
 * custom font file kept in the app's private files dir under one fixed name.
 */
object AppTextFont {
    private var face: Typeface? = null
    /**
     * The modification time of the file that face was loaded from (0 for a missing file), kept
     * apart from face, so a failed custom load (null) is not retried until the file changes.
     */
    private var loaded = -1L
    private val bundled = mutableMapOf<String, Typeface>()

    private fun file(ctx: Context) = File(ctx.filesDir, "display-font")

    /**
     * Synchronized so that concurrent callers do not race on bundled, face or loaded.
     */
    @Synchronized
    fun get(ctx: Context): Typeface? {
        // The preference is read on every call, so switching between fonts takes effect
        // immediately.
        val id = Prefs(ctx).textFont
        if (id == "default") return null
        if (id == "irancell_extra_light" || id == "irancell_bold" || id == "mitra_bold") {
            return try {
                // For example, "mitra_bold" loads "fonts/mitra_bold.ttf". A failed load returns
                // null without caching, so it is tried again next time.
                bundled[id] ?: Typeface.createFromAsset(ctx.assets, "fonts/$id.ttf").also { bundled[id] = it }
            } catch (e: Throwable) {
                null
            }
        }
        // It's a custom font file. Load it again only when it has changed.
        val stamp = file(ctx).lastModified()
        if (loaded != stamp) {
            // This result, null included, is returned on every later custom-font call until the
            // file is replaced.
            face = try { Typeface.Builder(file(ctx)).build() } catch (e: Throwable) { null }
            loaded = stamp
        }
        return face
    }
}
