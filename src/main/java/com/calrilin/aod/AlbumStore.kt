/*
 * Keeps downscaled JPEG photos in an "album" folder under the app's private files directory, and
 * moves them to and from a zip archive at a content URI. The four asynchronous operations each
 * capture only the application context, run on the single shared worker, and post their callback
 * to the main looper, so tasks queued from one thread run in submission order. files() is the one
 * listing: its name-sorted .jpg list is the order export writes and the order restore rebuilds.
 * Import writes each photo to a temporary file and then renames it; restore stages the whole
 * archive in a separate folder and swaps folders only after every entry passes the checks.
 */
package com.calrilin.aod

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.max
import kotlin.math.min

/*
 * App-private JPEG photo album with zip export and restore.
 */
object AlbumStore {
    /**
     * Longest edge for imported bitmaps; restore rejects entries whose decoded width or height
     * exceeds it.
     */
    private const val MAX_SIDE = 720
    /**
     * Per-photo byte cap, checked by file length on export and while streaming each entry on
     * restore.
     */
    private const val MAX_PHOTO_BYTES = 4L * 1024 * 1024
    private const val MAX_ARCHIVE_BYTES = 256L * 1024 * 1024

    // All album work runs in order on one background thread. Filenames carry an import-time
    // prefix and the photo's ordinal inside the batch, so name order follows import order.
    private val worker = Executors.newSingleThreadExecutor()

    private fun dir(ctx: Context) = File(ctx.applicationContext.filesDir, "album")

    /**
     * listFiles returns null when the folder is absent, giving an empty list; the suffix filter
     * leaves out import's ".jpg.tmp" files.
     */
    fun files(ctx: Context): List<File> =
        dir(ctx).listFiles { f -> f.isFile && f.name.endsWith(".jpg") }
            ?.sortedBy { it.name }
            .orEmpty()

    /**
     * Runs on the caller's thread, not the worker.
     */
    fun count(ctx: Context) = files(ctx).size

    /** Delete the whole album off the main thread, then call [done] on it. */
    fun clear(ctx: Context, done: () -> Unit) {
        val app = ctx.applicationContext
        worker.execute {
            // Removes only the listed .jpg files, keeping the folder; delete failures are ignored.
            files(app).forEach { it.delete() }
            Handler(Looper.getMainLooper()).post(done)
        }
    }

    /** Write a sequentially-parseable archive of the exact current frame order to [uri];
     * [done] gets whether it succeeded, on the main thread. */
    fun saveArchive(
        ctx: Context,
        uri: Uri,
        done: (Boolean) -> Unit,
    ) {
        val app = ctx.applicationContext
        worker.execute {
            var ok = false
            var temp: File? = null
            try {
                val frames = files(app)
                // An empty album, a total over the archive cap, or any empty or oversize photo
                // throws here, so the callback gets false.
                check(
                    frames.isNotEmpty() && frames.sumOf(File::length) <= MAX_ARCHIVE_BYTES &&
                        frames.all { it.length() in 1..MAX_PHOTO_BYTES },
                )
                // The zip is built in the cache first, so the destination is opened only once a
                // complete archive exists.
                val archive = File.createTempFile("album-", ".zip", app.cacheDir)
                temp = archive
                ZipOutputStream(BufferedOutputStream(FileOutputStream(archive), 8192)).use { zip ->
                    frames.forEachIndexed { index, frame ->
                        zip.putNextEntry(ZipEntry("photo-$index.jpg"))
                        frame.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
                // Mode "wt" truncates, so a longer earlier file at the URI keeps no trailing
                // bytes; a null stream throws.
                checkNotNull(app.contentResolver.openOutputStream(uri, "wt"))
                    .use { output -> archive.inputStream().use { it.copyTo(output) } }
                ok = true
            } catch (_: Exception) {
                // Reported to the caller as a failed export.
            } finally {
                // Runs on success and failure alike, before the callback is posted.
                temp?.delete()
            }
            Handler(Looper.getMainLooper()).post { done(ok) }
        }
    }

    /** Replace the private frame set only after the complete archive has been staged and every
     * entry is within the size limits and has image bounds no larger than [MAX_SIDE]. [done] gets
     * the number of restored photos, or -1 on failure, on the main thread. */
    fun restoreArchive(
        ctx: Context,
        uri: Uri,
        done: (Int) -> Unit,
    ) {
        val app = ctx.applicationContext
        worker.execute {
            var restored = -1
            // The time-led random token keeps the stage and previous folders apart from any
            // leftovers and prefixes the restored filenames, so later imports sort after them.
            val token = "${System.currentTimeMillis()}_${UUID.randomUUID()}"
            val stage = File(app.filesDir, "album-stage-$token")
            val old = File(app.filesDir, "album-previous-$token")
            try {
                // Fails before reading anything if the folder exists or can't be created.
                check(stage.mkdir())
                var index = 0
                var total = 0L
                val buffer = ByteArray(8192)
                val input = checkNotNull(app.contentResolver.openInputStream(uri))
                ZipInputStream(BufferedInputStream(input, 8192)).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        // Entries must come strictly in order, so a gap, duplicate, renamed entry
                        // or directory aborts; e.g. a second entry named photo-2.jpg fails while
                        // index is 1.
                        check(!entry.isDirectory && entry.name == "photo-$index.jpg")
                        // The six-digit index keeps name order equal to archive order, e.g. index
                        // 7 gives "<token>_000007.jpg".
                        val frame = File(stage, String.format("%s_%06d.jpg", token, index))
                        var entryBytes = 0L
                        frame.outputStream().use { output ->
                            while (true) {
                                val read = zip.read(buffer)
                                if (read < 0) {
                                    break
                                }
                                entryBytes += read
                                total += read
                                // Checked before the write, so the chunk that crosses a limit is
                                // never stored.
                                check(
                                    entryBytes <= MAX_PHOTO_BYTES &&
                                        total <= MAX_ARCHIVE_BYTES,
                                )
                                output.write(buffer, 0, read)
                            }
                        }
                        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        // Header-only decode; failure leaves outWidth at -1, which the range check
                        // rejects.
                        BitmapFactory.decodeFile(frame.path, options)
                        check(
                            options.outWidth in 1..MAX_SIDE &&
                                options.outHeight in 1..MAX_SIDE,
                        )
                        index++
                    }
                }
                // An archive with no entries fails here, before the current album is touched.
                check(index > 0)
                val current = dir(app)
                // A missing album is allowed; otherwise it is moved aside so a failed swap can put
                // it back.
                check(!current.exists() || current.renameTo(old))
                if (!stage.renameTo(current)) {
                    if (old.exists()) {
                        old.renameTo(current)
                    }
                    error("Album swap failed")
                }
                // On success the stage folder has become the album, so the cleanup below finds
                // nothing to delete.
                old.deleteRecursively()
                restored = index
            } catch (_: Exception) {
                val current = dir(app)
                // Puts the old album back when a failure left it moved aside with nothing in its
                // place.
                if (!current.exists() && old.exists()) {
                    old.renameTo(current)
                }
            } finally {
                stage.deleteRecursively()
            }
            Handler(Looper.getMainLooper()).post { done(restored) }
        }
    }

    /**
     * Decode, respect EXIF orientation, downscale, and store each picked photo. [done] runs on
     * the main thread with the number imported; bad URIs are skipped rather than aborting the rest.
     */
    fun import(
        ctx: Context,
        uris: List<Uri>,
        done: (Int) -> Unit,
    ) {
        val app = ctx.applicationContext
        val main = Handler(Looper.getMainLooper())
        worker.execute {
            var n = 0
            val d = dir(app).apply { mkdirs() }
            // Milliseconds first make later batches sort after earlier ones; the UUID separates
            // batches started in the same millisecond.
            val batchPrefix = "${System.currentTimeMillis()}_${UUID.randomUUID()}"
            uris.forEachIndexed { ordinal, u ->
                try {
                    // An undecodable URI is skipped uncounted; the labelled return acts as
                    // continue.
                    val bmp = decodeScaled(app, u) ?: return@forEachIndexed
                    // The ordinal is the URI's list position, so skipped photos leave gaps without
                    // changing order.
                    val frame = File(d, String.format("%s_%06d.jpg", batchPrefix, ordinal))
                    val temp = File(d, frame.name + ".tmp")
                    try {
                        val encoded =
                            temp.outputStream().use { output ->
                                bmp.compress(Bitmap.CompressFormat.JPEG, 86, output)
                            }
                        // Only a fully encoded file is renamed to .jpg, so files() never lists a
                        // half-written photo.
                        if (encoded && temp.renameTo(frame)) {
                            n++
                        }
                    } finally {
                        temp.delete()
                        bmp.recycle()
                    }
                } catch (_: Exception) {
                    // skip this photo
                }
            }
            main.post { done(n) }
        }
    }

    /** Decode a URI to a bounded, EXIF-upright bitmap, or null if it isn't a decodable image. */
    private fun decodeScaled(
        ctx: Context,
        u: Uri,
    ): Bitmap? {
        val cr = ctx.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // First pass reads only dimensions; a null stream or bad data leaves them at 0 or -1.
        cr.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }

        var sample = 1
        // Doubles the sample while the halved longest side stays at least MAX_SIDE; for 4000 px:
        // 2000 → 2, 1000 → 4, 500 stops, so sample 4 decodes about 1000 px.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2
        }
        val small = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded: Bitmap =
            cr.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, small) }
                ?: return null

        val rot =
            try {
                // A third read for EXIF; a missing tag, mirrored orientations and read errors all
                // give 0.
                cr.openInputStream(u)?.use { stream ->
                    when (
                        ExifInterface(
                            stream,
                        ).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    ) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }
                } ?: 0f
            } catch (_: Exception) {
                0f
            }

        // Never enlarges; a 1000 px longest side gives 0.72, down to 720.
        val scale = min(1f, MAX_SIDE / max(decoded.width, decoded.height).toFloat())
        if (rot == 0f && scale >= 1f) {
            return decoded
        }
        val m = Matrix().apply { postScale(scale, scale); postRotate(rot) }
        val out = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
        // createBitmap may return the source itself, which must not be recycled then.
        if (out !== decoded) {
            decoded.recycle()
        }
        return out
    }
}
