/*
 * Collects the PCM of one push-to-talk utterance in memory and, when it ends, saves it as a 16-bit
 * mono WAV in a public Downloads subfolder. On API 29 and later the file goes through MediaStore;
 * on older versions it is written directly to the file system. The current capture lives in an
 * atomic slot: begin fills it, append adds to its buffer, and finish or discard empties it. After
 * each successful save, the oldest WAVs beyond the cap are deleted. Nothing is captured while
 * enabled is false.
 */
package com.example.dymestyandroid.network.audio.realtimetranscribe

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.example.dymestyandroid.utils.Pcm16Wav
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import timber.log.Timber

/**
 * Debug aid: after each push-to-talk **release**, save the captured 16 kHz mono PCM
 * as a `.wav` under "Downloads" / "RennorioVoiceHold". Keeps at most [MAX_FILES] files.
 */
object VoiceHoldSttPcmDump {
    const val TAG = "VoiceHoldSttPcmDump"
    private const val SAMPLE_RATE = 16_000
    private const val MAX_FILES = 30

    /**
     * Volatile so a change made on one thread is seen by the threads that call begin, append and
     * finish.
     */
    @Volatile
    var enabled: Boolean = false

    /**
     * Holds at most one capture at a time. A new begin replaces an unfinished capture without
     * saving it, so that audio is lost.
     */
    private val active = AtomicReference<Capture?>(null)

    private data class Capture(
        val uttId: String,
        val buffer: ByteArrayOutputStream = ByteArrayOutputStream(64 * 1024),
    )

    fun begin(uttId: String) {
        if (!enabled) return
        val cap = Capture(sanitize(uttId))
        active.set(cap)
        Timber.tag(TAG).i("begin utt=%s", cap.uttId)
    }

    fun append(pcm: ByteArray) {
        if (!enabled || pcm.isEmpty()) return
        val cap = active.get() ?: return
        // append and finish may run on different threads, so both use this same lock on the
        // buffer.
        synchronized(cap.buffer) {
            cap.buffer.write(pcm)
        }
    }

    /** Writes the captured PCM as a WAV file, then trims old files. */
    fun finish(ctx: Context, reason: String) {
        // The slot is cleared before the enabled check, so a later append after finish has nowhere
        // to go, and a second finish returns early.
        val cap = active.getAndSet(null) ?: return
        if (!enabled) return
        val pcm = synchronized(cap.buffer) { cap.buffer.toByteArray() }
        if (pcm.isEmpty()) {
            Timber.tag(TAG).i("finish empty utt=%s reason=%s", cap.uttId, reason)
            return
        }
        // Any failure while naming, wrapping, saving or evicting is logged and not thrown to the
        // caller. Eviction runs only after a save succeeds.
        runCatching {
            // The millisecond timestamp keeps file names distinct when the same utterance id is
            // saved more than once.
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
            val displayName = "utt_${cap.uttId}_$ts.wav"
            // For example, one second at 16 kHz mono 16-bit is 16,000 × 2 = 32,000 PCM bytes, and
            // the WAV is that plus the header.
            val wav = Pcm16Wav.wrap(pcm, sampleRate = SAMPLE_RATE, channels = 1, bitsPerSample = 16)
            val saved =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveViaMediaStore(ctx, displayName, wav)
                } else {
                    saveViaLegacyPublicDir(displayName, wav)
                }
            evictIfNeeded(ctx)
            Timber.tag(TAG).i(
                "saved relativePath=%s uri=%s pathHint=%s pcmBytes=%d fileBytes=%d reason=%s utt=%s",
                "Download/$FOLDER_NAME/$displayName",
                saved.uri,
                saved.pathHint,
                pcm.size,
                wav.size,
                reason,
                cap.uttId,
            )
        }.onFailure {
            Timber.tag(TAG).e(it, "finish failed utt=%s reason=%s", cap.uttId, reason)
        }
    }

    /**
     * Drops the current capture without writing anything.
     */
    fun discard() {
        active.getAndSet(null)
    }

    private data class SavedRef(val uri: Uri?, val pathHint: String)

    private fun saveViaMediaStore(ctx: Context, displayName: String, wav: ByteArray): SavedRef {
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, MIME_WAV)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$RELATIVE_PATH")
            // The pending flag keeps the row hidden until its bytes are written; it is cleared
            // after the write.
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val uri = resolver.insert(collection, values)
            ?: error("MediaStore insert returned null")
        try {
            resolver.openOutputStream(uri)?.use { out -> out.write(wav) }
                ?: error("openOutputStream null for $uri")
            values.clear()
            values.put(MediaStore.Audio.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (t: Throwable) {
            runCatching { resolver.delete(uri, null, null) }
            throw t
        }
        /**
         * The path hint is built from the folder and file name and is used only in the log line;
         * it is not read back from MediaStore.
         */
        val hint = "/sdcard/Download/$FOLDER_NAME/$displayName"
        return SavedRef(uri = uri, pathHint = hint)
    }

    @Suppress("DEPRECATION")
    private fun saveViaLegacyPublicDir(displayName: String, wav: ByteArray): SavedRef {
        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val dir = File(root, FOLDER_NAME).also { it.mkdirs() }
        val out = File(dir, displayName)
        // The bytes go to a .part file first, so a half-written file never carries the .wav name
        // that eviction counts.
        val tmp = File(dir, "$displayName.part")
        tmp.delete()
        FileOutputStream(tmp).use { it.write(wav) }
        // Removes any old target first, since renameTo can fail when the destination already
        // exists.
        if (out.exists()) out.delete()
        if (!tmp.renameTo(out)) {
            // Rename failed; fall back to copy+delete
            tmp.copyTo(out, overwrite = true)
            tmp.delete()
        }
        // 44 bytes is the size of a canonical WAV header, so this requires at least one byte of
        // audio after it.
        require(out.isFile && out.length() > 44L) { "empty wav" }
        return SavedRef(uri = Uri.fromFile(out), pathHint = out.absolutePath)
    }

    private fun evictIfNeeded(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            evictMediaStore(ctx)
        } else {
            evictLegacyDir()
        }
    }

    private fun evictMediaStore(ctx: Context) {
        val resolver = ctx.contentResolver
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val proj = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DISPLAY_NAME)
        val rows = ArrayList<Pair<Long, Long>>()
        // The stored relative path may or may not end with a slash, so both forms are queried and
        // the results are merged.
        val relVariants = listOf("$RELATIVE_PATH", "$RELATIVE_PATH/")
        for (rel in relVariants) {
            resolver.query(
                collection,
                proj,
                "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?",
                arrayOf(rel, "%.wav"),
                "${MediaStore.MediaColumns.DATE_ADDED} ASC",
            )?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val dateCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
                while (c.moveToNext()) {
                    rows.add(
                        c.getLong(idCol) to
                            c.getLong(dateCol),
                    )
                }
            }
        }
        // Entries found by both queries are removed as duplicates by id and then ordered oldest
        // first. For example, 32 rows with a cap of 30 delete the 2 oldest.
        val distinct = rows.distinctBy { it.first }.sortedBy { it.second }
        if (distinct.size > MAX_FILES) {
            for (i in 0 until (distinct.size - MAX_FILES)) {
                val id = distinct[i].first
                val uri = ContentUris.withAppendedId(collection, id)
                if (resolver.delete(uri, null, null) > 0) {
                    Timber.tag(TAG).i("evict id=%d left=%d", id, distinct.size - i - 1)
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun evictLegacyDir() {
        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val dir = File(root, FOLDER_NAME)
        // Returns when the folder is missing or cannot be listed.
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".wav") }?.toMutableList() ?: return
        if (files.size <= MAX_FILES) return
        files.sortBy { it.lastModified() }
        // For example, 33 files delete the 3 with the oldest modification time. A file is removed
        // from the list even if its delete fails, so the loop always ends.
        while (files.size > MAX_FILES) {
            val f = files.removeAt(0)
            if (f.delete()) {
                Timber.tag(TAG).i("evict %s left=%d", f.name, files.size)
            }
        }
    }

    /**
     * Any character other than a letter, digit, underscore or hyphen becomes an underscore, so "a
     * b/c" becomes "a_b_c". The result is cut to 64 characters, and empty input becomes "x".
     */
    private fun sanitize(raw: String): String =
        raw.map { ch -> if (ch.isLetterOrDigit() || ch == '_' || ch == '-') ch else '_' }
            .joinToString("")
            .take(64)
            .ifBlank { "x" }

    private const val FOLDER_NAME = "RennorioVoiceHold"
    private const val RELATIVE_PATH = "Download/$FOLDER_NAME"
    private const val MIME_WAV = "audio/wav"
}
