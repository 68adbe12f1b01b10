package com.example.dymestyandroid.ui

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.utils.CoroutineBatchUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
        // Items whose duration resolves to null are skipped without an upsert; otherwise only
        // durationMs changes in the copy.
        val updated = e.copy(durationMs = ms)
        repo.upsert(updated)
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
