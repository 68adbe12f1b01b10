/*
 * Locates, validates and finalizes recording audio files in app storage. Validation checks a
 * downloaded part file for size and an audio track, and deletes the part and destination on any
 * failure. Path resolution trusts the stored file path first, then searches app storage folders by
 * file name. A recording counts as cloud-only when nothing resolves. Completion writes the
 * destination into the repository, saves its duration when positive, then notifies
 * DownloadManager.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import java.io.File
import java.io.IOException
import timber.log.Timber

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
