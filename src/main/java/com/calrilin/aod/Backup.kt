/*
 * Serializes one SharedPreferences file into a JSON document through a content URI and reads such
 * a document back into the same file. Export wraps each kept value in an object holding a
 * one-letter type tag under "t" and the value under "v", and import switches on that tag to pick
 * the matching typed putter, so both sides must share the same tag set. Keys in SKIP are dropped
 * on both sides, so a file that holds them still cannot overwrite them.
 */
package com.calrilin.aod

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/** Settings backup / restore (export & import).
 *
 *  Writes the app's SharedPreferences as one JSON file. Transient state
 *  (GPS fix, update-dismissed marker, album-backup URI) is excluded; values
 *  are type-tagged & round-tripped losslessly. */
object Backup {
    private const val PREFS = "aod"
    private val SKIP = setOf("gps_last", "upd_declined", "album_backup_uri")

    /** Write our SharedPreferences to [uri] as JSON. True on success. */
    fun export(ctx: Context, uri: Uri): Boolean = try {
        val all = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all
        val prefs = JSONObject()
        for ((k, v) in all) {
            // Null values and skipped keys write nothing, so a restore leaves those keys as they
            // are on the device.
            if (k in SKIP || v == null) continue
            val (t, value) = when (v) {
                is Boolean -> "b" to v
                is Int -> "i" to v
                is Long -> "l" to v
                is Float -> "f" to v.toDouble()
                is String -> "s" to v
                else -> continue          // skip anything we can't restore faithfully
            }
            prefs.put(k, JSONObject().put("t", t).put("v", value))
        }
        val root = JSONObject()
            .put("app", "ClockCalrilin").put("version", 1)
            .put("saved", System.currentTimeMillis())
            .put("prefs", prefs)
        // Mode "wt" truncates the target, so a shorter export over an older file leaves no stale
        // trailing bytes.
        ctx.contentResolver.openOutputStream(uri, "wt")?.use {
            it.write(root.toString(2).toByteArray(Charsets.UTF_8))
        }
        true
    } catch (_: Exception) { false }

    /** Restore from [uri]; returns the number of keys applied, or -1 on a bad
     *  file. Overwrites current values. */
    fun import(ctx: Context, uri: Uri): Int = try {
        // A null stream becomes an empty string, which JSONObject rejects, so the catch returns
        // -1.
        val text = ctx.contentResolver.openInputStream(uri)
            ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        val root = JSONObject(text)
        if (root.optString("app") != "ClockCalrilin") -1 else {
            val prefs = root.getJSONObject("prefs")
            var n = 0
            val ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            for (k in prefs.keys()) {
                if (k in SKIP) continue
                val o = prefs.getJSONObject(k)
                when (o.optString("t")) {
                    "b" -> ed.putBoolean(k, o.getBoolean("v"))
                    "i" -> ed.putInt(k, o.getInt("v"))
                    "l" -> ed.putLong(k, o.getLong("v"))
                    "f" -> ed.putFloat(k, o.getDouble("v").toFloat())
                    "s" -> ed.putString(k, o.getString("v"))
                    else -> continue
                }
                // Only entries with a known tag are counted; unknown tags hit continue before this
                // line.
                n++
            }
            // If any entry throws mid-loop, apply is never reached, so no edit is saved and the
            // result is -1.
            ed.apply(); n
        }
    } catch (_: Exception) { -1 }
}
