/*
 * Keeps translation-history audio as files in the app's private files directory, one per history
 * id, under a `.wav` name or an older `.audio` name. `exists` checks both names;
 * `absolutePathIfExists` prefers `.wav` and renames a legacy file to it when its header reads as
 * RIFF/WAVE. `downloadFromUrl` serialises work per id through a shared mutex map, streams the body
 * into a `.part` file and then moves it into place.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/** 翻译历史音频的本地缓存（按 historyId 存放）。 */
object TranslationHistoryAudioCache {
    private const val AUDIO_TRACE = "HistoryAudio"
    private const val DIR_NAME = "translation_history_audio"

    /** WAV 统一为 wav 后缀。 */
    fun audioFile(ctx: Context, historyId: Long): File = File(dir(ctx), "h_$historyId.wav")

    /**
     * Runs `mkdirs` on every call and ignores its result, so callers always get the directory
     * path.
     */
    private fun dir(ctx: Context): File =
        File(ctx.filesDir, DIR_NAME).apply { mkdirs() }

    /** 旧版文件：后缀为 `.audio`。 */
    private fun legacyAudioFile(ctx: Context, historyId: Long): File = File(dir(ctx), "h_$historyId.audio")

    /**
     * Checks "RIFF" at bytes 0-3 and "WAVE" at bytes 8-11, skipping the size field at 4-7. A file
     * shorter than 12 bytes, or any I/O error, gives false.
     */
    private fun looksLikeWav(file: File): Boolean =
        runCatching {
            FileInputStream(file).use { ins ->
                val h = ByteArray(12)
                if (ins.read(h) != h.size) return@runCatching false
                h[0] == 'R'.code.toByte() && h[1] == 'I'.code.toByte() && h[2] == 'F'.code.toByte() && h[3] == 'F'.code.toByte() &&
                    h[8] == 'W'.code.toByte() && h[9] == 'A'.code.toByte() && h[10] == 'V'.code.toByte() &&
                    h[11] == 'E'.code.toByte()
            }
        }.getOrDefault(false)

    fun exists(ctx: Context, historyId: Long): Boolean {
        // Ids of zero or below never count as cached. A zero-length file also counts as absent.
        if (historyId <= 0L) return false
        val f = audioFile(ctx, historyId)
        if (f.isFile && f.length() > 0) return true
        val leg = legacyAudioFile(ctx, historyId)
        return leg.isFile && leg.length() > 0
    }

    /** 若存在则返回绝对路径；旧版 `.audio` 若为 WAV 则迁移为 `.wav`。 */
    suspend fun absolutePathIfExists(ctx: Context, historyId: Long): String? = withContext(Dispatchers.IO) {
        val f = audioFile(ctx, historyId)
        if (f.isFile && f.length() > 0) return@withContext f.absolutePath
        val leg = legacyAudioFile(ctx, historyId)
        if (leg.isFile && leg.length() > 0) {
            // Migration runs only if no `.wav` file exists yet. A failed rename or an empty result
            // falls through to returning the legacy path.
            if (looksLikeWav(leg) && !f.exists() && leg.renameTo(f)) {
                if (f.isFile && f.length() > 0) {
                    Timber.tag(AUDIO_TRACE).d("migrated legacy .audio -> .wav historyId=$historyId")
                    return@withContext f.absolutePath
                }
            }
            return@withContext leg.absolutePath
        }
        null
    }

    /** 下载音频到本地缓存；同一 historyId 的下载串行执行。 */
    suspend fun downloadFromUrl(ctx: Context, historyId: Long, url: String): Result<Unit> =
        downloadMutexByHistoryId.getOrPut(historyId) { Mutex() }.withLock {
            withContext(Dispatchers.IO) {
                // Runs inside the lock, so a second caller for the same id waiting on it returns
                // success once the first download has finished.
                if (exists(ctx, historyId)) return@withContext Result.success(Unit)
                runCatching {
                    val u = url.trim().takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("empty url")
                    val target = audioFile(ctx, historyId)
                    // The legacy file is deleted before the download starts, so a failed download
                    // leaves no file under either name.
                    legacyAudioFile(ctx, historyId).takeIf { it.exists() }?.delete()
                    target.parentFile?.mkdirs() ?: error("no parent")
                    // Removes a stale `.part` file left by an earlier failed attempt.
                    val tmp = File(target.parentFile, "${target.name}.part").apply { delete() }
                    if (target.exists()) target.delete()
                    try {
                        val req = Request.Builder().url(u).get().build()
                        client.newCall(req).execute().use { res ->
                            if (!res.isSuccessful) {
                                Timber.tag(AUDIO_TRACE).w("download GET fail code=${res.code} historyId=$historyId")
                                error("HTTP ${res.code}")
                            }
                            val body = res.body ?: error("empty body")
                            body.byteStream().use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
                        }
                        // If the rename fails, the file is copied and the temp file deleted
                        // instead.
                        if (!tmp.renameTo(target)) {
                            tmp.copyTo(target, overwrite = true)
                            tmp.delete()
                        }
                        // An empty target fails the result but stays on disk; `exists` ignores
                        // zero-length files, so a retry still downloads.
                        if (!target.isFile || target.length() <= 0L) throw IllegalArgumentException("empty file")
                    } catch (e: Throwable) {
                        if (tmp.exists()) tmp.delete()
                        throw e
                    }
                    if (tmp.exists()) tmp.delete()
                }
            }
        }

    /**
     * One mutex per history id; entries stay for the lifetime of the object.
     */
    private val downloadMutexByHistoryId = ConcurrentHashMap<Long, Mutex>()

    private val client: OkHttpClient get() = ApiProvider.downloadClient
}
