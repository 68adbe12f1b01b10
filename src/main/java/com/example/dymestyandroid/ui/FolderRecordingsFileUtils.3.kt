/*
 * Downloads a recording's audio into app-private storage, resuming from a ".part" file beside the
 * destination and then giving that file its final name. The one suspend function runs on the IO
 * dispatcher. It first tries to reuse a complete local copy, then picks a destination and loops
 * over ranged GET requests, writing the response body into the part file. After checking the
 * download, it moves the file to its final name and writes file metadata through
 * RecordingRepository. onDestPath and onProgress always run on the Main dispatcher, and
 * DownloadManager.onDownloadCompleted is called only after the metadata writes succeed; every
 * failure surfaces as an exception.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.RecordingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import timber.log.Timber
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * startByte is the caller's resume offset, but the length of an existing .part file takes
 * precedence over it. existingDestPath is reused as the destination only when it names an existing
 * file.
 */
suspend fun runDownloadToFile(
    context: Context,
    recordingId: Long,
    remoteURL: String,
    startByte: Long,
    existingDestPath: String?,
    onProgress: (Long, Long) -> Unit,
    onDestPath: (String) -> Unit
) = withContext(Dispatchers.IO) {
    val repo = RecordingRepository(context)
    val current = repo.getById(recordingId)
        ?: throw java.io.IOException("Recording not found: $recordingId")

    // Start new download: if already local as a non-empty file, reuse it and skip network.
    if (startByte == 0L) {
        // When existingDestPath is given but is not a file, localPath becomes null and the
        // repository-resolved path is not tried as a fallback.
        val localPath = when {
            !existingDestPath.isNullOrBlank() -> existingDestPath.takeIf { File(it).isFile }
            else -> resolveEffectiveLocalPath(context, current)
        }
        if (!localPath.isNullOrBlank()) {
            val localFile = File(localPath)
            if (localFile.isFile && localFile.length() > 0L) {
                val part = File(localFile.absolutePath + ".part")
                // A .part file next to the local file means an earlier download may be unfinished,
                // so control falls through to the network path instead of reporting completion.
                if (!part.exists()) {
                    completeDownloadFromExistingFile(repo, current, recordingId, localFile)
                    return@withContext
                }
            }
        }
    }

    fun generatedRecordingFileName(): String {
        val orig = current.originalName?.takeIf { it.isNotBlank() } ?: current.fileName
        val sanitized = orig.trim()
        val tail = remoteURL.substringBefore('?')
            .trim()
            .substringAfterLast('/', "")
            .substringAfterLast('.', "")
        val detectedExt = tail.lowercase()
        val generatedExt = if (
            detectedExt in setOf("m4a", "wav", "mp3", "aac", "ogg", "flac", "3gp", "amr")
        ) detectedExt else "m4a"
        val stem = sanitized
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .substringBeforeLast('.')
        return if (stem.isNotBlank()) "$stem.$generatedExt" else "recording_${recordingId}.$generatedExt"
    }

    val recordingsDir = File(context.filesDir, "recordings").apply { if (!exists()) mkdirs() }
    val dest = when {
        !existingDestPath.isNullOrBlank() -> {
            val f = File(existingDestPath)
            if (f.isFile) f else uniqueFile(recordingsDir, generatedRecordingFileName())
        }
        else -> uniqueFile(recordingsDir, generatedRecordingFileName())
    }
    // The destination path is reported before any network work, so a later resume call can pass it
    // back as existingDestPath.
    withContext(Dispatchers.Main) { onDestPath(dest.absolutePath) }

    val partFile = File(dest.absolutePath + ".part")
    // When resuming with no .part but an existing destination file, that file becomes the part
    // file so ranged bytes append to it. Copy plus delete is the fallback when the rename fails.
    if (!partFile.exists() && startByte > 0L && dest.exists() && dest.isFile) {
        // Migrate previous local/temp file to progressive download target.
        if (!dest.renameTo(partFile)) {
            dest.copyTo(partFile, overwrite = true)
            dest.delete()
        }
    }

    // Choose where to resume from: prefer actual .part file size for precise resume
    var effectiveStart = if (partFile.exists() && partFile.isFile) partFile.length().coerceAtLeast(0L) else startByte.coerceAtLeast(0L)

    val client = ApiProvider.downloadClient
    var workingUrl = remoteURL
    // Limits the presigned-URL refresh to one attempt per call, so repeated 403 responses end in
    // an exception rather than an endless loop.
    var triedRefresh = false
    // The loop repeats only through continue, either after a URL refresh or after a 200 that
    // ignored Range; every other path returns or throws.
    while (true) {
        val request = Request.Builder()
            .url(workingUrl)
            .get().apply {
                // An open-ended range, e.g. effectiveStart 1048576 gives "bytes=1048576-".
                if (effectiveStart > 0L) addHeader("Range", "bytes=$effectiveStart-")
            }
            .build()
        val resp = client.newCall(request).execute()
        if (!resp.isSuccessful && resp.code != 206) {
            resp.close()
            // A 416 with a nonzero offset is treated as proof that the local bytes already cover
            // the whole remote file.
            if (resp.code == 416 && effectiveStart > 0L && (partFile.exists() || dest.exists())) {
                // Exactly complete. Promote .part -> final if needed and finish as completed.
                Timber.tag("FolderRecordingsFileUtils").d("Range 416: 本地已完整 recordingId=$recordingId, partExists=${partFile.exists()} destExists=${dest.exists()}")
                val sourceFile = when {
                    partFile.exists() && partFile.isFile -> partFile
                    dest.exists() && dest.isFile -> dest
                    else -> null
                } ?: throw java.io.IOException("Range 416 but no local file: recordingId=$recordingId")
                // Passes -1 as the expected total because a 416 response carries no size to
                // compare against.
                validateDownloadedAudioOrThrow(sourceFile, expectedTotal = -1L, dest = null)
                try {
                    if (partFile.exists() && partFile.absolutePath != dest.absolutePath) {
                        if (dest.exists()) dest.delete()
                        if (!partFile.renameTo(dest)) {
                            partFile.copyTo(dest, overwrite = true)
                            partFile.delete()
                        }
                    }
                    // Metadata is written by id, then by operation id when one exists, then by
                    // file name; a failure is logged and rethrown, so completion is not reported.
                    repo.updateFileMeta(recordingId, dest.name, dest.absolutePath, false)
                    current.operationId?.takeIf { it.isNotBlank() }?.let { op ->
                        repo.updateFileMetaByOperationId(current.uid, op, dest.name, dest.absolutePath)
                    }
                    repo.updateFileMetaByFileNameIfEmpty(current.uid, dest.name, dest.absolutePath)
                } catch (e: Exception) {
                    Timber.tag("FolderRecordingsFileUtils").e(e, "%s", "updateFileMeta failed (416 path): recordingId=$recordingId")
                    throw e
                }
                DownloadManager.onDownloadCompleted(recordingId, dest.name, dest.absolutePath)
                return@withContext
            }
            // On the first 403, and only if an operationId exists, a fresh presigned URL is
            // fetched and the request is retried with the same offset. A blank result falls
            // through to the HTTP error.
            if (resp.code == 403 && !triedRefresh) {
                val opId = current.operationId
                if (!opId.isNullOrBlank()) {
                    triedRefresh = true
                    val pres = ApiProvider.service.presignGet(current.uid, opId)
                    val presUrl = handle(pres).data?.url
                    if (!presUrl.isNullOrBlank()) {
                        workingUrl = presUrl
                        continue
                    }
                }
            }
            throw java.io.IOException("HTTP ${resp.code} from S3. ${resp.message}")
        }

        // If server ignored Range (returns 200 with full content) while we have a .part, restart from 0
        if (effectiveStart > 0L && resp.code == 200) {
            resp.close()
            // Deleting the part file makes append false on the retry, so the full body is written
            // from byte 0.
            if (partFile.exists()) partFile.delete()
            effectiveStart = 0L
            continue
        }

        val body = resp.body ?: throw java.io.IOException("Response body is null")
        // An unknown or zero length is normalised to -1.
        val contentLength = body.contentLength().takeIf { it > 0 } ?: -1L
        var total: Long = -1L
        if (resp.code == 206) {
            val range = resp.header("Content-Range")
            if (range != null && range.contains("/")) {
                val totalStr = range.substringAfter("/").trim()
                // Example: "bytes 1000-4999/5000" gives total 5000. If the part after "/" is "*",
                // total is effectiveStart plus contentLength, e.g. 1000 + 4000 = 5000.
                total = totalStr.toLongOrNull()?.takeIf { it > 0 } ?: ((effectiveStart + contentLength).takeIf { it > 0 } ?: contentLength)
            } else {
                total = (effectiveStart + contentLength).takeIf { it > 0 } ?: contentLength
            }
        } else {
            total = contentLength
        }
        var downloaded = effectiveStart
        var lastReportedDownloaded = effectiveStart
        // Progress is reported after every 100 KB of growth and again on reaching total; a final
        // report always follows the loop.
        val reportMinDelta = 100 * 1024L // 100KB
        // Append only when resuming into an existing part file; otherwise the part file is
        // truncated.
        val append = effectiveStart > 0L && partFile.exists()
        val output = FileOutputStream(partFile, append)
        try {
            body.byteStream().use { input ->
                BufferedOutputStream(output, 256 * 1024).use { buffered ->
                    val buffer = ByteArray(256 * 1024)
                    var read: Int
                    // read returns -1 at end of stream, which ends the loop.
                    while (input.read(buffer).also { read = it } > 0) {
                        buffered.write(buffer, 0, read)
                        downloaded += read
                        val delta = downloaded - lastReportedDownloaded
                        if (delta >= reportMinDelta || (total > 0 && downloaded >= total)) {
                            lastReportedDownloaded = downloaded
                            withContext(Dispatchers.Main) { onProgress(downloaded, total) }
                        }
                    }
                    buffered.flush()
                }
            }
        } finally {
            // Closes the file stream even if byteStream() throws before the buffered wrapper takes
            // ownership of it.
            output.close()
        }
        resp.close()
        withContext(Dispatchers.Main) { onProgress(downloaded, total) }

        // Ensure complete before promoting .part -> final
        val expectedTotal = if (total > 0) total else -1L
        // Checking the file before the rename means an incomplete file never receives the final
        // name.
        validateDownloadedAudioOrThrow(partFile, expectedTotal, dest = null)

        // Any earlier file at the destination is replaced by the part file.
        if (dest.exists()) dest.delete()
        if (!partFile.renameTo(dest)) {
            partFile.copyTo(dest, overwrite = true)
            partFile.delete()
        }

        try {
            repo.updateFileMeta(recordingId, dest.name, dest.absolutePath, false)
            current.operationId?.takeIf { it.isNotBlank() }?.let { op ->
                repo.updateFileMetaByOperationId(current.uid, op, dest.name, dest.absolutePath)
            }
            repo.updateFileMetaByFileNameIfEmpty(current.uid, dest.name, dest.absolutePath)
            // Duration is stored only when positive, and runCatching keeps a failed save from
            // aborting completion.
            val audioMs = readRecordingFileDurationMs(dest.absolutePath)
            if (audioMs > 0L) {
                runCatching { repo.saveDurationMs(recordingId, audioMs) }
            }
        } catch (e: Exception) {
            Timber.tag("FolderRecordingsFileUtils").e(e, "%s", "updateFileMeta failed: recordingId=$recordingId")
            throw e
        }
        // 统一完成回调
        DownloadManager.onDownloadCompleted(recordingId, dest.name, dest.absolutePath)
        // Leaves both the retry loop and the IO context after a successful download.
        return@withContext
    }
}
