/*
 * Resolves a recording's duration and saves it only when the stored value is missing or not
 * positive, then passes the freshest entity to the callback.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import timber.log.Timber
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import android.content.ContentResolver
import android.media.MediaMetadataRetriever
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.utils.DateTimeFormatter
import java.io.InputStream
import com.example.dymestyandroid.storage.TranslationHistoryAudioCache
import okhttp3.Response
import android.content.Intent
import com.example.dymestyandroid.utils.CoroutineBatchUtils

private suspend fun preloadRecordingDuration(
    context: Context,
    recordingRepo: RecordingRepository,
    recording: RecordingEntity,
    onRecordingUpdated: suspend (RecordingEntity) -> Unit,
) {
    // When no duration resolves, nothing is saved and the callback is not called.
    val durationMs = resolveRecordingDurationMs(context, recordingRepo, recording) ?: return
    if ((recording.durationMs ?: 0L) <= 0L) {
        runCatching { recordingRepo.saveDurationMs(recording.id, durationMs) }
    }
    // If the reread gives null, a copy carrying the resolved duration is passed on.
    onRecordingUpdated(recordingRepo.getById(recording.id) ?: recording.copy(durationMs = durationMs))
}

/*
 * Locates, validates and finalizes recording audio files in app storage. Validation checks a
 * downloaded part file for size and an audio track, and deletes the part and destination on any
 * failure. Path resolution trusts the stored file path first, then searches app storage folders by
 * file name. A recording counts as cloud-only when nothing resolves. Completion writes the
 * destination into the repository, saves its duration when positive, then notifies
 * DownloadManager.
 */

private const val DOWNLOAD_FILE_TAG = "FolderRecordingsFileUtils"

/**
 * Checks run in order: present and non-empty, size equal to expectedTotal (skipped when
 * expectedTotal is 0 or less), then at least one audio track; the first failure stops the rest.
 */
private fun validateDownloadedAudioOrThrow(part: File, expectedTotal: Long, dest: File? = null) {
    // Deletion errors are swallowed, so the IOException is always thrown; Nothing tells callers
    // control never returns.
    fun cleanupAndThrow(message: String): Nothing {
        runCatching { if (part.exists()) part.delete() }
        dest?.let { out -> runCatching { if (out.exists()) out.delete() } }
        throw IOException(message)
    }

    if (!part.exists() || part.length() <= 0L) {
        cleanupAndThrow("download part missing or empty: ${part.absolutePath}")
    }

    val actual = part.length()
    if (expectedTotal > 0L && actual != expectedTotal) {
        Timber.tag(DOWNLOAD_FILE_TAG)
            .e("download size mismatch: expected=$expectedTotal actual=$actual path=${part.absolutePath}")
        cleanupAndThrow("download size mismatch: expected=$expectedTotal actual=$actual")
    }

    if (!downloadedFileHasAudioTrack(part)) {
        Timber.tag(DOWNLOAD_FILE_TAG)
            .e("download has no audio track: size=$actual path=${part.absolutePath}")
        cleanupAndThrow("download has no audio track: ${part.absolutePath}")
    }
}

/**
 * Any extractor error counts as having no audio track; the extractor is released in finally on
 * both paths.
 */
private fun downloadedFileHasAudioTrack(file: File): Boolean {
    val extractor = MediaExtractor()
    return try {
        extractor.setDataSource(file.absolutePath)
        (0 until extractor.trackCount).any { index ->
            extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        }
    } catch (e: Exception) {
        Timber.tag(DOWNLOAD_FILE_TAG).w(e, "MediaExtractor failed: %s", file.absolutePath)
        false
    } finally {
        runCatching { extractor.release() }
    }
}

fun File.toContentUri(ctx: Context): Uri =
    FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", this)

/**
 * A name with no dot, or only a leading dot, gets extension "m4a"; e.g. if "a.mp3" and "a (1).mp3"
 * exist, "a (2).mp3" is returned. The loop has no upper bound.
 */
fun uniqueFile(dir: File, name: String): File {
    val dot = name.lastIndexOf('.')
    val base = if (dot > 0) name.substring(0, dot) else name
    val ext = if (dot > 0) name.substring(dot + 1) else "m4a"
    var i = 0
    while (true) {
        val candidate = if (i == 0) "$base.$ext" else "$base (${i}).$ext"
        val f = File(dir, candidate)
        if (!f.exists()) return f
        i++
    }
}

fun resolveRecordingPath(context: Context, rec: RecordingEntity): String? {
    rec.filePath?.takeIf { it.isNotBlank() }?.let { path ->
        if (File(path).isFile) return path
    }
    // distinct() avoids probing the same name twice when fileName and originalName match.
    val candidateNames = buildList {
        rec.fileName?.takeIf { it.isNotBlank() }?.let { add(it) }
        rec.originalName?.takeIf { it.isNotBlank() }?.let { add(it) }
    }.distinct()
    if (candidateNames.isEmpty()) return null
    // Only existing roots are kept, and they are searched in this order, so the first match wins.
    val roots = buildList {
        context.filesDir?.let { add(File(it, "recordings")) }
        context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)?.let { add(File(it, "recordings")) }
        context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)?.let { add(it) }
        context.getExternalFilesDir(null)?.let { add(it) }
        context.filesDir?.let { add(it) }
    }.filter { it.exists() }
    for (root in roots) {
        for (name in candidateNames) {
            // Directory parts are stripped for both separators, and ".m4a" is added when no dot
            // remains, e.g. "sub/talk" becomes "talk.m4a"; the raw name is tried next.
            val withExt = name.substringAfterLast('/').substringAfterLast('\\').let { base ->
                if (base.contains('.')) base else "$base.m4a"
            }
            File(root, withExt).takeIf { it.isFile }?.let { return it.absolutePath }
            File(root, name).takeIf { it.isFile }?.let { return it.absolutePath }
        }
    }
    return null
}

fun resolveEffectiveLocalPath(context: Context, rec: RecordingEntity): String? {
    // Trimming means a whitespace-only path falls through to the name search.
    val rawPath = rec.filePath.trim()
    if (rawPath.isNotBlank() && File(rawPath).isFile) return rawPath
    return resolveRecordingPath(context, rec)
}

fun isCloudRecording(context: Context, rec: RecordingEntity): Boolean =
    resolveEffectiveLocalPath(context, rec) == null

private suspend fun completeDownloadFromExistingFile(
    repo: RecordingRepository,
    rec: RecordingEntity,
    recordingId: Long,
    dest: File,
) {
    // Metadata is updated by id, then by operation id when one is set, then by file name, before
    // duration and the completion callback.
    repo.updateFileMeta(recordingId, dest.name, dest.absolutePath, false)
    rec.operationId?.takeIf { it.isNotBlank() }?.let { opId ->
        repo.updateFileMetaByOperationId(rec.uid, opId, dest.name, dest.absolutePath)
    }
    repo.updateFileMetaByFileNameIfEmpty(rec.uid, dest.name, dest.absolutePath)

    val local = dest.absolutePath
    val durFile = readRecordingFileDurationMs(local)
    // Duration is saved only when positive, and a failed save does not stop the completion notice.
    if (durFile > 0L) runCatching { repo.saveDurationMs(recordingId, durFile) }

    DownloadManager.onDownloadCompleted(recordingId, dest.name, local)
}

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
    var effectiveStart = if (partFile.exists() && partFile.isFile) partFile.length().coerceAtLeast(0L) else 0L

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

/*
 * Downloads a recording from a presigned URL into app storage and attaches the result to its
 * database row, reporting progress on the main thread. The flow is strictly ordered: get the
 * presigned URL, stream the body into a temporary file, move it to its final name, update the
 * row's file metadata, then pull the cloud transcript and mind map. Every callback runs on
 * Dispatchers.Main while the work runs on IO. Any exception at any step ends in onError rather
 * than propagating.
 */

/**
 * 从云端下载录音到 filesDir/recordings/；成功后 [RecordingRepository.updateFileMeta]，
 * 并拉取转写 JSON + summary 读取已有思维导图。
 */
suspend fun startCloudDownload(
    ctx: Context,
    repo: RecordingRepository,
    rec: RecordingEntity,
    uid: Int,
    onProgress: (Int) -> Unit,
    onFinished: () -> Unit,
    onError: (Throwable) -> Unit
) = withContext(Dispatchers.IO) {
    try {
        val id = rec.id
        val svc = ApiProvider.service

        // A null operationId throws here and is routed to onError by the catch below.
        val par = svc.presignGet(uid, rec.operationId!!)
        val d = handle(par).data
        val url = d?.url.orEmpty()
        if (url.isBlank()) throw java.io.IOException("presign url is empty")

        val recDir = File(ctx.filesDir, "recordings").apply { if (!exists()) mkdirs() }
        // A non-blank originalName wins over fileName, and either one is trimmed.
        val rawName = (rec.originalName?.takeIf { it.isNotBlank() } ?: rec.fileName).trim()
        // Cutting at both separator styles turns "a/b\\c.mp3" into "c.mp3", so the file always
        // lands directly in recDir.
        val nameOnly = rawName.substringAfterLast('/').substringAfterLast('\\')
        // A name with no dot gets a default extension, e.g. "memo" becomes "memo.m4a".
        val baseName = if (nameOnly.contains('.')) nameOnly else "$nameOnly.m4a"
        val dst = uniqueFile(recDir, baseName)
        val dstPartPath = dst.absolutePath + ".part"
        val partFile = File(dstPartPath)
        // A leftover partial file from an earlier attempt is removed before writing starts.
        if (partFile.exists()) {
            partFile.delete()
        }

        // 先下载到 .part 临时文件，完成后再改名为最终文件
        val dlClient = ApiProvider.downloadClient
        val reqObj = Request.Builder().url(url).get().build()
        val response = dlClient.newCall(reqObj).execute()
        if (!response.isSuccessful) {
            response.close()
            throw java.io.IOException("HTTP ${response.code} from S3. ${response.message}")
        }

        val body = response.body ?: throw java.io.IOException("Response body is null")
        // An unknown or zero length becomes -1, which switches progress reporting to the
        // byte-count branch below.
        val total = body.contentLength().let { if (it > 0) it else -1L }
        var done = 0L
        var lastPct = -1
        var lastReportBytes = 0L
        val buf = ByteArray(256 * 1024)
        body.byteStream().use { ins ->
            partFile.outputStream().buffered(256 * 1024).use { out ->
                while (true) {
                    val n = ins.read(buf)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (total > 0) {
                        // Example: 512 KiB done of 2048 KiB gives 25.
                        val pct = ((done * 100) / total).toInt().coerceIn(0, 100)
                        val byteStep = done - lastReportBytes
                        // A report is sent when the percent changes or at least 100 KiB have
                        // arrived since the last one.
                        if (pct != lastPct || byteStep >= 100 * 1024) {
                            lastPct = pct
                            lastReportBytes = done
                            withContext(Dispatchers.Main) { onProgress(pct) }
                        }
                    } else {
                        val byteStep = done - lastReportBytes
                        if (byteStep >= 100 * 1024) {
                            lastReportBytes = done
                            // With an unknown total, lastPct never changes from -1, so callers
                            // receive -1 on every report.
                            withContext(Dispatchers.Main) { onProgress(lastPct) }
                        }
                    }
                }
                out.flush()
            }
        }
        response.close()

        // An empty download fails here, before the final file is touched.
        if (!partFile.exists() || partFile.length() <= 0L) {
            throw java.io.IOException("download part missing or empty: ${partFile.absolutePath}")
        }
        // If the rename fails, the data is copied instead and the temporary file is then deleted.
        if (!partFile.renameTo(dst)) {
            partFile.copyTo(dst, overwrite = true)
            partFile.delete()
        }
        withContext(Dispatchers.Main) { onProgress(100) }

        repo.updateFileMeta(id, dst.name, dst.absolutePath, false)

        // These cloud fetches run only after the row points at the file, and only for a non-blank
        // operationId.
        rec.operationId?.trim()?.takeIf { it.isNotEmpty() }?.let { op ->
            fetchTranscribeSegmentsFromFileDetail(ApiProvider.service, repo, rec.id, op)
            hydrateSummaryMindMapFromCloud(ApiProvider.service, repo, rec.id, op)
        }
        withContext(Dispatchers.Main) { onFinished() }
    } catch (e: Throwable) {
        Timber.tag("FolderRecordings").e(e, "%s", "download failed")
        withContext(Dispatchers.Main) { onError(e) }
    }
}

/*
 * Copies audio shared by URI into app-private storage and derives titles and millisecond durations
 * for recordings. Display names come from content-provider queries first and the document id last;
 * importLocalAudio uses that name to choose an extension, copies through a temporary file, then
 * measures the copy. allocateUniqueImportedDisplayName compares a desired title with a folder's
 * recordings by lowercased stem and appends a counter on a clash. The duration helpers turn
 * segment ends and stored detail values into milliseconds, and needsRecordingDurationPreload uses
 * them. Most failures become null or 0 rather than exceptions.
 */

/**
 * Blank or whitespace-only names count as missing, so each fallback below gets its turn.
 */
private fun trimOrNull(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Resolves a user-visible title for an imported/shared [uri].
 *
 * Order: OpenableColumns.DISPLAY_NAME via a single-column query, then the same column over a
 * query with null projection, and for document URIs the display name again and the file-name
 * part of the document id (e.g. "primary:Download/voice.m4a").
 */
fun resolveImportDisplayName(resolver: ContentResolver, uri: Uri, context: Context): String? {
    val fromCol = trimOrNull(querySingleColumn(resolver, uri, OpenableColumns.DISPLAY_NAME))
    if (fromCol != null) return fromCol
    // The `return it` inside these inline lambdas returns from resolveImportDisplayName itself,
    // and runCatching makes a failing query fall through to the next source.
    runCatching {
        resolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (i >= 0) {
                    trimOrNull(c.getString(i))?.let { return it }
                }
            }
        }
    }
    runCatching {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            trimOrNull(querySingleColumn(resolver, uri, OpenableColumns.DISPLAY_NAME))?.let { return it }
            trimOrNull(fileNameFromDocumentId(uri))?.let { return it }
        }
    }
    return null
}

/**
 * Any query exception, empty cursor or absent column gives null, so callers only handle one
 * failure value.
 */
private fun querySingleColumn(resolver: ContentResolver, uri: Uri, column: String): String? = runCatching {
    resolver.query(uri, arrayOf(column), null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            val i = c.getColumnIndex(column)
            if (i >= 0) c.getString(i) else null
        } else {
            null
        }
    }
}.getOrNull()

// DocumentsProvider "root:relative/path" e.g. primary:Download/voice.m4a
private fun fileNameFromDocumentId(uri: Uri): String? = runCatching {
    val id = DocumentsContract.getDocumentId(uri)
    val decoded = Uri.decode(id)
    when {
        // A last slash that is not the final character wins: "primary:Download/voice.m4a" gives
        // "voice.m4a".
        decoded.lastIndexOf('/') != -1 && decoded.lastIndexOf('/') < decoded.length - 1 ->
            decoded.substring(decoded.lastIndexOf('/') + 1).trim()
        // Without a usable slash, the text after the first colon is used: "primary:voice.m4a"
        // gives "voice.m4a"; an id with neither gives null.
        decoded.indexOf(':') != -1 && decoded.indexOf(':') < decoded.length - 1 -> {
            val afterAuth = decoded.substring(decoded.indexOf(':') + 1)
            val slash = afterAuth.lastIndexOf('/')
            if (slash != -1) afterAuth.substring(slash + 1).trim() else afterAuth.trim()
        }
        else -> null
    }
}.getOrNull()

// 与列表重复判定时忽略扩展名后大小写一致，与 [allocateUniqueImportedDisplayName] 一致。

private fun stripFileSuffixForRecordingCompare(name: String): String {
    var t = name.trim()
    if (t.isBlank()) return t
    // Requiring dot > 0 keeps names like ".hidden" whole; "Memo.M4A" becomes "Memo".
    val dot = t.lastIndexOf('.')
    if (dot > 0) t = t.substring(0, dot)
    return t
}

private fun recordingUniquenessKey(rec: RecordingEntity): String {
    val base = rec.title?.takeIf { it.isNotBlank() } ?: rec.fileName
    val stem = stripFileSuffixForRecordingCompare(base).trim().lowercase()
    // A recording with no usable stem gets an id-based key, so it still occupies its own slot in
    // the set.
    if (stem.isBlank()) return "id:${rec.id}"
    return stem
}

/**
 * 若目录中已有同名（忽略大小写与扩展名）的标题基名，则在基名末尾追加 1、2…。
 */
suspend fun allocateUniqueImportedDisplayName(
    repo: RecordingRepository,
    uid: Int,
    folder: String,
    desired: String
): String = withContext(Dispatchers.IO) {
    val trimmed = desired.trim()
    // Blank input, or a name whose stem is empty, is returned untouched without querying the
    // repository.
    if (trimmed.isBlank()) return@withContext trimmed
    val base = stripFileSuffixForRecordingCompare(trimmed).trim()
    if (base.lowercase().isBlank()) return@withContext trimmed
    val existing = repo.listByFolder(uid, folder).map { rec -> recordingUniquenessKey(rec) }.toHashSet()
    if (base.lowercase() !in existing) return@withContext trimmed
    // The extension is dropped from candidates: with "memo" and "memo1" already present,
    // "Memo.m4a" becomes "Memo2". After 9999 clashes a timestamp suffix is used instead.
    for (n in 1..9999) {
        val candidate = "$base$n"
        if (candidate.trim().lowercase() !in existing) return@withContext candidate
    }
    "$base${System.currentTimeMillis()}"
}

/**
 * 将 [sourceUri] 指向的音频复制到 filesDir/recordings；失败返回 null。
 * @return Triple(本地绝对路径, 本地文件时长毫秒 >0 表示已测出, 用户可见原文件名)
 */
suspend fun importLocalAudio(context: Context, sourceUri: Uri): Triple<String, Long, String?>? = withContext(Dispatchers.IO) {
    // Any exception during the import is logged and turned into a null result.
    runCatching {
        Timber.tag("FolderRecordings").i("importLocalAudio start uri=$sourceUri")
        val contentResolver = context.contentResolver
        val recordingsDir = File(context.filesDir, "recordings")
        if (!recordingsDir.exists()) recordingsDir.mkdirs()
        val resolvedName = resolveImportDisplayName(contentResolver, sourceUri, context)
        // With no guessed extension the copy is named as m4a.
        val ext = guessFileExtension(contentResolver, sourceUri, resolvedName) ?: "m4a"
        val newFile = uniqueFile(
            recordingsDir,
            "LocalRecording_" + DateTimeFormatter
                .formatDateTime(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".$ext"
        )
        // Bytes land in a ".part" file first, so the final name only appears once the copy is
        // complete; a leftover part file is removed before writing.
        val tmp = File(newFile.absolutePath + ".part")
        if (tmp.exists()) tmp.delete()
        Timber.tag("FolderRecordings").d("importLocalAudio copy resolvedName=$resolvedName ext=$ext dest=${newFile.absolutePath}")
        val ok = contentResolver.openInputStream(sourceUri)?.use { input ->
            copyStreamToFile(input, tmp)
            // If renaming fails the part file is copied over the destination and then deleted.
            if (!tmp.renameTo(newFile)) {
                tmp.copyTo(newFile, overwrite = true)
                tmp.delete()
            }
            true
        } ?: false
        if (!ok) {
            Timber.tag("FolderRecordings").e("importLocalAudio openInputStream=null uri=$sourceUri")
            return@runCatching null
        }
        // A duration of 0 means it could not be read; the import still succeeds.
        val localMs = readRecordingFileDurationMs(newFile.absolutePath)
        Timber.tag("FolderRecordings").i(
            "importLocalAudio ok path=${newFile.absolutePath} size=${newFile.length()} durationMs=$localMs name=$resolvedName"
        )
        Triple(newFile.absolutePath, localMs, resolvedName)
    }.getOrElse {
        Timber.tag("FolderRecordings").e(it, "%s", "importLocalAudio error uri=$sourceUri")
        null
    }
}

private fun copyStreamToFile(input: InputStream, dest: File) {
    FileOutputStream(dest).use { output ->
        val buf = ByteArray(8192)
        while (true) {
            val read = input.read(buf)
            // Stops at end of stream, where read returns -1.
            if (read <= 0) break
            output.write(buf, 0, read)
        }
        output.flush()
    }
}

/** 读取本机文件时长（毫秒），失败返回 0。 */
fun readRecordingFileDurationMs(path: String): Long = runCatching {
    // Any failure in opening or reading metadata yields 0 through getOrDefault.
    val r = MediaMetadataRetriever()
    try {
        r.setDataSource(path)
        val s = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        s?.toLongOrNull() ?: 0L
    } finally {
        runCatching { r.release() }
    }
}.getOrDefault(0L)

/**
 * 转写返回的 [segments] 中最大 [Segment.end]（秒）换算为毫秒。
 */
fun durationMsFromTranscribeSegments(segments: List<Segment>?): Long? {
    // Null or empty segment lists give null.
    val maxEnd = segments?.maxOfOrNull { it.end } ?: return null
    if (maxEnd <= 0.0) return null
    // Segment ends are seconds: a last end of 12.5 gives 12500.
    val ms = (maxEnd * 1000.0).toLong()
    return if (ms > 0L) ms else null
}

/** 时长换算为毫秒：大于 86400 视为已是毫秒，否则视为秒。 */
fun fileDetailDurationToMs(raw: Int?): Long? {
    if (raw == null) return null
    if (raw <= 0) return null
    // For example 90 gives 90000, while 100000 is kept as 100000.
    return if (raw > 86_400) raw.toLong() else (raw * 1000L)
}

/**
 * 是否需要预加载录音时长：已有 [RecordingEntity.durationMs]>0 时返回 false；
 * 否则有转写片段、本地路径或可解析的本地文件时返回 true。
 */
fun needsRecordingDurationPreload(ctx: Context, entity: RecordingEntity): Boolean {
    // Checks run cheapest first; only the final one depends on resolving a local path.
    if ((entity.durationMs ?: 0L) > 0L) return false
    if (durationMsFromTranscribeSegments(entity.transcribeSegments) != null) return true
    if (entity.filePath.isNotBlank()) return true
    return resolveEffectiveLocalPath(ctx, entity) != null
}

/*
 * Downloads one translation-history audio file over HTTP into a ".part" file beside the
 * destination, resuming from bytes already on disk with a Range header, and then renames the
 * finished file into place. Control runs in order: resolve the destination, return early if the
 * file is already complete, choose the resume offset, loop until a usable response arrives, work
 * out the total size, stream with throttled progress, then move the file and notify
 * DownloadManager. Callbacks run on the main dispatcher, while file and network work stays on IO.
 */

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

        // The part file's real length is used instead of startByte, so the Range offset always
        // matches the bytes on disk.
        var resumeFrom = if (partFile.exists() && partFile.isFile) {
            partFile.length().coerceAtLeast(0L)
        } else {
            0L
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

/**
 * Takes the extension from the display name first, lowercased, so "Memo.M4A" gives "m4a"; a name
 * without a dot gives an empty string, which falls through to the MIME lookup.
 */
private fun guessFileExtension(resolver: ContentResolver, uri: Uri, resolvedDisplayName: String?): String? {
    val byName = resolvedDisplayName?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }?.lowercase()
    if (byName != null) return byName
    // With no name-based extension, an unknown MIME type from the resolver yields null, as does
    // any type missing from the table below, such as "audio/aac" mapping to "m4a" but "audio/webm"
    // to null.
    val mime = resolver.getType(uri) ?: return null
    return when (mime.lowercase()) {
        "audio/mpeg" -> "mp3"
        "audio/mp3" -> "mp3"
        "audio/wav", "audio/x-wav" -> "wav"
        "audio/aac" -> "m4a"
        "audio/mp4" -> "m4a"
        "audio/x-m4a" -> "m4a"
        "audio/ogg" -> "ogg"
        "audio/amr" -> "amr"
        "audio/3gpp" -> "3gp"
        "audio/flac" -> "flac"
        "audio/aacp" -> "m4a"
        else -> null
    }
}

/**
 * 先读本机音频元数据，其次取已存的 duration，最后按转写段落计算。
 */
suspend fun resolveRecordingListDurationMsLocal(
    ctx: Context,
    entity: RecordingEntity,
    @Suppress("UNUSED_PARAMETER") isCloud: Boolean,
): Long? =
    withContext(Dispatchers.IO) {
        // The stored filePath is a fallback only when it is non-blank and the file really exists
        // on disk.
        val path = resolveEffectiveLocalPath(ctx, entity)
            ?: entity.filePath.takeIf { it.isNotBlank() }?.takeIf { File(it).exists() }
        if (!path.isNullOrBlank()) {
            val ms = readRecordingFileDurationMs(path)
            // A zero or negative reading from the file is treated as unreadable and falls through
            // to the stored value.
            if (ms > 0L) return@withContext ms
        }
        val stored = entity.durationMs
        // A stored duration of 0 counts as missing, so the segment calculation runs instead.
        if (stored != null && stored > 0L) return@withContext stored
        durationMsFromTranscribeSegments(entity.transcribeSegments)
    }

/** 离线/本地行：与 resolveRecordingListDurationMsLocal 相同 */
internal suspend fun resolveRecordingDurationMs(
    ctx: Context,
    repo: RecordingRepository,
    entity: RecordingEntity,
): Long? = resolveRecordingListDurationMsLocal(ctx, entity, isCloud = false)

/**
 * 列表缺 duration 时批量异步填充（有文件读文件，无文件算段落）。
 * 每解析完一条立刻 Room upsert 并 [onDurationResolved]，避免整批跑完才刷新。
 */
suspend fun preloadRecordingListDurations(
    ctx: Context,
    repo: RecordingRepository,
    items: List<RecordingEntity>,
    onDurationResolved: suspend (RecordingEntity) -> Unit = {},
) = withContext(Dispatchers.IO) {
    // Only entities that the preload check flags are resolved, and an empty result returns before
    // any batch work starts.
    val toLoad = items.filter { needsRecordingDurationPreload(ctx, it) }
    if (toLoad.isEmpty()) return@withContext
    // Passes 4 as the concurrency limit, so at most that many entities are resolved at once.
    CoroutineBatchUtils.parallelMapWithLimit(toLoad, 4) { e ->
        val ms = resolveRecordingDurationMs(ctx, repo, e) ?: return@parallelMapWithLimit
        // Items whose duration resolves to null are skipped without a write; otherwise only
        // durationMs changes in the copy.
        val updated = e.copy(durationMs = ms)
        repo.saveDurationMs(updated.id, ms)
        onDurationResolved(updated)
    }
}

@Deprecated("Use /api/user/files.duration via sync; local preload only")
suspend fun resolveCloudRecordingListDurationMs(
    ctx: Context,
    repo: RecordingRepository,
    entity: RecordingEntity,
): Long? = resolveRecordingListDurationMsLocal(ctx, entity, isCloud = true)

fun ContentResolver.takePersistableRead(uri: Uri) {
    // Any exception from taking the grant is discarded, so callers continue without persisted read
    // access.
    runCatching {
        takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
    }
}

/** 结果为 [java.util.LinkedHashSet]：保留勾选顺序。 */
fun Set<Long>.toggle(id: Long): Set<Long> =
    if (contains(id)) minus(id) else plus(id)

/**
 * For example, "  a/b:c?.mp3 " becomes "a b c .mp3": runs of forbidden characters turn into one
 * space, whitespace collapses, and the result is capped at 80 characters.
 */
private fun sanitizeFileName(src: String): String =
    src.trim()
        .ifEmpty { "New Recording" }
        .replace(Regex("""[\\/:*?"<>|\n\r\t]+"""), " ")
        .replace(Regex("""\s+"""), " ")
        .trim()
        .take(80)

/** Display form of a recording or history file name: the name without its extension. */
fun stripFileSuffixForDisplay(name: String?): String {
    val n = name.orEmpty()
    return n.substringBeforeLast('.', n)
}

/** Any spelling of the default folder ("default", " Default ") becomes "Default"; other names are trimmed. */
fun normalizeLocalFolderName(name: String): String {
    val trimmed = name.trim()
    return if (trimmed.equals("Default", ignoreCase = true)) "Default" else trimmed
}
