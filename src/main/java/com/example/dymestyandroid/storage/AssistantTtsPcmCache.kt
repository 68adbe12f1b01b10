/*
 * Caches synthesized speech on disk as mono 16-bit WAV files in the app's files directory, keyed
 * by message id or by a hash of language and text. A caller fills a CaptureSession with a sample
 * rate and PCM chunks, sets sawFinal, then calls commit, which writes through a temporary file and
 * trims the directory. Only commit holds the shared mutex, so commits run one at a time; the
 * lookups and the WAV reader do not take it. Eviction removes the oldest-modified files until
 * there are at most 80 files and at most 120 MiB in total.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import com.example.dymestyandroid.utils.Pcm16Wav
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

/** TTS 音频磁盘缓存：PCM WAV，LRU（最旧修改时间优先淘汰）。 */
object AssistantTtsPcmCache {

    private const val TAG = "AssistantTtsCache"
    private const val DIR_NAME = "assistant_tts_pcm"
    private const val MAX_FILES = 80
    private const val MAX_TOTAL_BYTES = 120L * 1024L * 1024L

    private val ioMutex = Mutex()

    /**
     * A positive messageId gives "m_<id>_<lang>", so id 42 with " EN " becomes "m_42_en". A null,
     * zero or negative id falls back to a SHA-1 of the raw, unnormalized lang plus the text, so
     * "EN" and "en" hash differently but share the lang suffix.
     */
    fun cacheKey(messageId: Long?, text: String, lang: String): String {
        val langPart = sanitizeLang(lang)
        val mid = messageId?.takeIf { it > 0L }
        if (mid != null) {
            return "m_${mid}_$langPart"
        }
        val h = hash12(lang, text)
        return "h_${h}_$langPart"
    }

    /** 临时缓存键（前缀 p_，与 cacheKey 的 m_/h_ 前缀区分）。 */
    fun provisionalKey(stableKey: String, lang: String): String =
        "p_${sanitizeToken(stableKey)}_${sanitizeLang(lang)}"

    fun exists(ctx: Context, messageId: Long?, text: String, lang: String): Boolean {
        val f = fileForKey(ctx, cacheKey(messageId, text, lang))
        // The file must be larger than a 44-byte header, so an empty or header-only file counts as
        // absent.
        return f.isFile && f.length() > 44L
    }

    fun absolutePathIfExists(ctx: Context, messageId: Long?, text: String, lang: String): String? {
        val f = fileForKey(ctx, cacheKey(messageId, text, lang))
        return if (f.isFile && f.length() > 44L) f.absolutePath else null
    }

    /**
     * The key is sanitized here, so distinct keys that differ only in replaced or truncated
     * characters land on the same file.
     */
    fun fileForKey(ctx: Context, key: String): File =
        File(dir(ctx), "${sanitizeToken(key)}.wav")

    /** WAV 文件读入的 PCM16 单声道数据。 */
    data class WavPcm(val sampleRate: Int, val pcm: ByteArray)

    /** 收集 PCM 数据，供 commit 写入磁盘。 */
    class CaptureSession(@Volatile var key: String) {
        // This stays 0 until setSampleRate receives a positive value, and commit treats 0 as
        // nothing captured.
        @Volatile var sampleRateHz: Int = 0
            private set
        // The caller must set this to true before commit, or the buffered audio is thrown away.
        @Volatile var sawFinal: Boolean = false
        private val lock = Any()
        private val buffer = ByteArrayOutputStream(64 * 1024)

        fun setSampleRate(rate: Int) {
            if (rate > 0) sampleRateHz = rate
        }

        fun appendPcm(pcm: ByteArray) {
            if (pcm.isEmpty()) return
            // Appends and snapshots share one lock, so pcmBytes never sees a partly written chunk.
            synchronized(lock) { buffer.write(pcm) }
        }

        fun pcmBytes(): ByteArray = synchronized(lock) { buffer.toByteArray() }

        fun byteCount(): Int = synchronized(lock) { buffer.size() }

        // The key is kept, so the same session can capture again after a commit.
        fun discard() {
            synchronized(lock) { buffer.reset() }
            sampleRateHz = 0
            sawFinal = false
        }
    }

    /**
     * 仅以见过 final 为长度完结标记；否则丢弃不落盘。
     * 成功后 [CaptureSession] 内部缓冲会清空（可复用）。
     */
    suspend fun commit(ctx: Context, session: CaptureSession): Boolean = ioMutex.withLock {
        // File work runs on the IO dispatcher while the mutex is held, so two commits never write
        // the same .part file at once.
        withContext(Dispatchers.IO) {
            val rate = session.sampleRateHz
            val pcm = session.pcmBytes()
            val key = session.key
            if (rate <= 0 || pcm.isEmpty()) {
                Timber.tag(TAG).i("discard empty key=$key rate=$rate bytes=${pcm.size}")
                session.discard()
                return@withContext false
            }
            if (!session.sawFinal) {
                Timber.tag(TAG).i("discard no_final key=$key bytes=${pcm.size}")
                session.discard()
                return@withContext false
            }
            val out = fileForKey(ctx, key)
            // An existing valid file is left untouched, so its modification time and LRU position
            // do not change.
            if (out.isFile && out.length() > 44L) {
                Timber.tag(TAG).i("commit skip_exists key=$key bytes=${out.length()}")
                session.discard()
                return@withContext true
            }
            val result = runCatching {
                val parent = out.parentFile ?: error("no parent")
                parent.mkdirs()
                // Writing to a .part file and then renaming it keeps a half-written WAV from ever
                // appearing under the final name.
                val tmp = File(parent, "${out.name}.part")
                tmp.delete()
                val wav = Pcm16Wav.wrap(pcm, rate, 1, 16)
                tmp.outputStream().use { it.write(wav) }
                if (out.exists()) out.delete()
                // When the rename fails, the data is copied over and the temporary file is
                // removed.
                if (!tmp.renameTo(out)) {
                    tmp.copyTo(out, overwrite = true)
                    tmp.delete()
                }
                require(out.isFile && out.length() > 44L) { "empty wav" }
                Timber.tag(TAG).i("commit ok key=$key rate=$rate pcmBytes=${pcm.size} fileBytes=${out.length()}")
                evictIfNeeded(ctx)
                session.discard()
                true
            }
            // Any exception thrown above ends here, discards the session, and commit returns
            // false.
            result.exceptionOrNull()?.let {
                Timber.tag(TAG).w("commit fail key=$key: ${it.message}")
                session.discard()
            }
            result.getOrDefault(false)
        }
    }

    fun readPcm16MonoWav(path: String): WavPcm? {
        val f = File(path)
        if (!f.isFile || f.length() < 44L) return null
        return runCatching {
            val bytes = f.readBytes()
            if (!Pcm16Wav.isRiffWav(bytes)) return@runCatching null
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // These are the canonical fmt offsets for audio format, channels, sample rate and bits
            // per sample. Only format 1, mono, 16-bit input is accepted.
            val fmt = bb.getShort(20).toInt()
            val channels = bb.getShort(22).toInt()
            val sampleRateHz = bb.getInt(24)
            val bits = bb.getShort(34).toInt()
            if (fmt != 1 || channels != 1 || bits != 16 || sampleRateHz <= 0) {
                Timber.tag(TAG).w(
                    "readWav unsupported fmt=$fmt ch=$channels bits=$bits rate=$sampleRateHz",
                )
                return@runCatching null
            }
            // When no data chunk is found, 44, the canonical header size, is assumed.
            val dataOff = findDataChunkOffset(bytes) ?: 44
            if (dataOff >= bytes.size) return@runCatching null
            val pcm = bytes.copyOfRange(dataOff, bytes.size)
            // The payload runs to the end of the file, ignoring the declared chunk size. An odd
            // length is rejected because each sample takes 2 bytes.
            if (pcm.isEmpty() || pcm.size % 2 != 0) return@runCatching null
            WavPcm(sampleRateHz, pcm)
        }.onFailure {
            Timber.tag(TAG).w("readWav fail path=$path: ${it.message}")
        }.getOrNull()
    }

    /**
     * Walks the RIFF chunks after the 12-byte RIFF header, reading a 4-byte id and a little-endian
     * size for each. A fmt chunk at 12 with size 16 puts the next chunk at 36, and a data chunk
     * there returns 44. A negative size stops the walk.
     */
    private fun findDataChunkOffset(bytes: ByteArray): Int? {
        var off = 12
        while (off + 8 <= bytes.size) {
            val isData = bytes[off] == 'd'.code.toByte() &&
                bytes[off + 1] == 'a'.code.toByte() &&
                bytes[off + 2] == 't'.code.toByte() &&
                bytes[off + 3] == 'a'.code.toByte()
            val chunkSize = ByteBuffer.wrap(bytes, off + 4, 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .int
            if (isData) return off + 8
            if (chunkSize < 0) return null
            off += 8 + chunkSize
        }
        return null
    }

    private fun dir(ctx: Context): File {
        val d = File(ctx.filesDir, DIR_NAME)
        d.mkdirs()
        return d
    }

    internal fun evictIfNeeded(ctx: Context) {
        val d = dir(ctx)
        // Only .wav files are counted, so leftover .part files fall outside both limits.
        val files = (d.listFiles { f -> f.isFile && f.name.endsWith(".wav") } ?: return).toMutableList()
        var total = files.sumOf { it.length() }
        if (files.size <= MAX_FILES && total <= MAX_TOTAL_BYTES) return
        files.sortBy { it.lastModified() }
        // Victims come from the front of the list, oldest modified first. A failed delete still
        // drops the file from the list without lowering total, so the loop always ends.
        while (files.isNotEmpty() && (files.size > MAX_FILES || total > MAX_TOTAL_BYTES)) {
            val victim = files.removeAt(0)
            val len = victim.length()
            if (victim.delete()) {
                total -= len
                Timber.tag(TAG).i("evict ${victim.name} left=${files.size} totalBytes=$total")
            }
        }
    }

    private fun sanitizeLang(lang: String): String {
        val s = lang.trim().lowercase()
        val t = sanitizeToken(s)
        return t.ifBlank { "und" }
    }

    /**
     * Characters other than letters, digits, _ and - become _, so "en US" turns into "en_US". The
     * result is cut to 96 characters, and an empty result becomes "x".
     */
    private fun sanitizeToken(raw: String): String {
        val s = raw.map { ch ->
            when {
                ch.isLetterOrDigit() -> ch
                ch == '_' || ch == '-' -> ch
                else -> '_'
            }
        }.joinToString("").take(96)
        return s.ifBlank { "x" }
    }

    private fun hash12(lang: String, text: String): String {
        val dig = MessageDigest.getInstance("SHA-1").digest(
            "${lang}\n$text".toByteArray(Charsets.UTF_8),
        )
        // Keeps the first 12 hex characters, which are 48 bits of the digest.
        return dig.joinToString("") { "%02x".format(it) }.take(12)
    }
}
