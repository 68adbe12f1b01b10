/*
 * Downloads one translation-history audio file over HTTP into a ".part" file beside the
 * destination, resuming from bytes already on disk with a Range header, and then renames the
 * finished file into place. Control runs in order: resolve the destination, return early if the
 * file is already complete, choose the resume offset, loop until a usable response arrives, work
 * out the total size, stream with throttled progress, then move the file and notify
 * DownloadManager. Callbacks run on the main dispatcher, while file and network work stays on IO.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.storage.TranslationHistoryAudioCache
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads [remoteURL] with a plain GET (resuming via an HTTP Range header when a partial file
 * exists) into `<dest>.part`, then moves it into place.
 */
suspend fun runTranslationHistoryDownloadToFile(
    context: Context,
    historyId: Long,
    remoteURL: String,
    startByte: Long = 0L,
    existingDestPath: String? = null,
    onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    onDestPath: (String) -> Unit = {},
) {
    withContext(Dispatchers.IO) {
        val dest =
            if (!existingDestPath.isNullOrBlank()) File(existingDestPath)
            else TranslationHistoryAudioCache.audioFile(context, historyId)
        dest.parentFile?.mkdirs()
        withContext(Dispatchers.Main) { onDestPath(dest.absolutePath) }

        val partFile = File(dest.absolutePath + ".part")
        // With startByte 0, a non-empty destination and no part file, the download counts as
        // finished: progress reports length/length and no request is sent.
        if (startByte == 0L && dest.isFile && dest.length() > 0 && !partFile.exists()) {
            withContext(Dispatchers.Main) { onProgress(dest.length(), dest.length()) }
            DownloadManager.onTranslationDownloadCompleted(historyId, dest.absolutePath)
            return@withContext
        }

        // When asked to resume but only the destination holds bytes, those bytes become the part
        // file so the append continues them; copy-then-delete runs when rename fails.
        if (!partFile.exists() && startByte > 0 && dest.exists() && dest.isFile) {
            if (!dest.renameTo(partFile)) {
                dest.copyTo(partFile, overwrite = true)
                dest.delete()
            }
        }

        // The part file's real length takes priority over startByte, so the Range offset always
        // matches the bytes on disk.
        var resumeFrom = if (partFile.exists() && partFile.isFile) {
            partFile.length().coerceAtLeast(0L)
        } else {
            startByte.coerceAtLeast(0L)
        }

        val client = ApiProvider.downloadClient
        var response: Response? = null
        while (true) {
            val request = Request.Builder()
                .url(remoteURL)
                .apply {
                    if (resumeFrom > 0L) {
                        addHeader("Range", "bytes=$resumeFrom-")
                    }
                }
                .get()
                .build()
            response = client.newCall(request).execute()
            val code = response.code

            if (!response.isSuccessful && code != 206) {
                response.close()
                // Only a 416 with a positive offset and some local file is treated as completion;
                // every other failure throws.
                if (code != 416 || resumeFrom <= 0 || (!dest.exists() && !partFile.exists())) {
                    throw java.io.IOException("HTTP $code from S3. ${response.message}")
                }
                // Range not satisfiable: the file is already complete.
                if (partFile.exists() && !dest.exists()) {
                    if (!partFile.renameTo(dest)) {
                        partFile.copyTo(dest, overwrite = true)
                        partFile.delete()
                    }
                }
                DownloadManager.onTranslationDownloadCompleted(historyId, dest.absolutePath)
                return@withContext
            }

            // Server ignored the Range header: restart from scratch.
            if (resumeFrom > 0 && code == 200) {
                response.close()
                if (partFile.exists()) partFile.delete()
                resumeFrom = 0L
                continue
            }
            break
        }

        val body = response!!.body ?: throw java.io.IOException("Response body is null")
        // A length of zero or an unknown length both become -1.
        val fromContentLength = body.contentLength().takeIf { it > 0 } ?: -1L
        // Example: offset 1000 with Content-Range "bytes 1000-4999/5000" gives 5000; without a "/"
        // it falls back to 1000 plus a 4000-byte body, also 5000.
        val total = if (response!!.code == 206) {
            response!!.header("Content-Range")
                ?.let { cr ->
                    if (cr.contains("/")) {
                        cr.substringAfter("/").trim().toLongOrNull()?.takeIf { it > 0 }
                    } else {
                        null
                    }
                }
                ?: (resumeFrom + fromContentLength).takeIf { it > 0 }
                ?: fromContentLength
        } else {
            fromContentLength
        }

        var downloaded = resumeFrom
        var lastReported = resumeFrom
        // Progress goes to Main only every 100 KiB, or once the total is reached, which limits
        // dispatcher switches.
        val reportThreshold = 100L * 1024L
        // The stream appends only when resuming onto an existing part file; otherwise it
        // truncates.
        val appendFile = resumeFrom > 0 && partFile.exists()
        FileOutputStream(partFile, appendFile).use { fos ->
            body.byteStream().use { input ->
                java.io.BufferedOutputStream(fos, 256 * 1024).use { out ->
                    val buffer = ByteArray(256 * 1024)
                    var read: Int
                    while (input.read(buffer).also { read = it } > 0) {
                        out.write(buffer, 0, read)
                        downloaded += read
                        if (downloaded - lastReported >= reportThreshold ||
                            (total > 0 && downloaded >= total)
                        ) {
                            lastReported = downloaded
                            withContext(Dispatchers.Main) {
                                onProgress(downloaded, total)
                            }
                        }
                    }
                    out.flush()
                }
            }
        }
        response!!.close()

        // The final report is always sent, even when the total is -1 or the last chunk stayed
        // under the threshold.
        withContext(Dispatchers.Main) { onProgress(downloaded, total) }

        // An empty part file is rejected before the destination is touched, so an existing
        // destination is not deleted for nothing.
        if (!partFile.exists() || partFile.length() <= 0L) {
            throw java.io.IOException("download part missing or empty: ${partFile.absolutePath}")
        }
        TranslationHistoryAudioCache.audioFile(context, historyId)
        val legacy = File(context.filesDir, "translation_history_audio/h_${historyId}.audio")
        legacy.delete()
        // The destination is removed first because File.renameTo may fail when the target exists.
        if (dest.exists()) dest.delete()
        if (!partFile.renameTo(dest)) {
            partFile.copyTo(dest, overwrite = true)
            partFile.delete()
        }
        require(dest.isFile && dest.length() > 0) { "empty translation audio file" }
        // Completion is reported from the IO dispatcher, not through the main-thread callbacks.
        DownloadManager.onTranslationDownloadCompleted(historyId, dest.absolutePath)
    }
}
