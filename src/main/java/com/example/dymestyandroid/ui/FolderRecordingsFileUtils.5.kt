/*
 * Copies audio shared by URI into app-private storage and derives titles and millisecond durations
 * for recordings. Display names come from content-provider queries first and the document id last;
 * importLocalAudio uses that name to choose an extension, copies through a temporary file, then
 * measures the copy. allocateUniqueImportedDisplayName compares a desired title with a folder's
 * recordings by lowercased stem and appends a counter on a clash. The duration helpers turn
 * segment ends and stored detail values into milliseconds, and needsRecordingDurationPreload uses
 * them. Most failures become null or 0 rather than exceptions.
 */
package com.example.dymestyandroid.ui

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.utils.DateTimeFormatter
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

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
    r.setDataSource(path)
    val s = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
    r.release()
    s?.toLongOrNull() ?: 0L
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
