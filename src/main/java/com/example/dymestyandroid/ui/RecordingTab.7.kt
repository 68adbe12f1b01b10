/*
 * Reconciles a user's recordings with a server listing. Each cloud item's creation time is parsed
 * into epoch milliseconds, the item is upserted into the repository, and its summary language is
 * synced. Local rows whose operation id the server did not return are only logged, not uploaded. A
 * null from parseIsoMillis becomes the current time in syncNow.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.utils.DateTimeFormatter
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import timber.log.Timber

/**
 * Returns null for null, blank or unparseable input, so callers must supply their own fallback.
 */
private fun parseIsoMillis(iso: String?): Long? {
    if (iso.isNullOrBlank()) return null
    val s = iso.trim()

    // Plain epoch timestamps: 10 digits are seconds, anything else is taken as milliseconds.
    if (s.all { it.isDigit() }) {
        // A digit string too long for a Long throws here and yields null. For example,
        // "1700000000" becomes 1700000000000.
        return try {
            val n = s.toLong()
            if (s.length == 10) n * 1000 else n
        } catch (ex: NumberFormatException) {
            Timber.tag("RecordingTab").e(ex, "%s", "解析数字时间戳失败: iso=$iso")
            null
        }
    }
    // A string with a sign or any non-digit goes this way. Offset-aware ISO text is tried first;
    // text without an offset is read as UTC wall time.
    return try {
        // 1) 明确带时区/offset 的 ISO-8601
        runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
            .getOrElse {
                // 2) 本地时间（默认按UTC解释）
                LocalDateTime.parse(s)
                    .atZone(ZoneId.of("UTC"))
                    .toInstant().toEpochMilli()
            }
    } catch (e: Throwable) {
        // 3) 都失败
        Timber.tag("RecordingTab").e(e, "%s", "解析时间失败: iso=$iso")
        null
    }
}

/**
 * Per item, upserts and summary-language syncs are awaited in server list order.
 */
suspend fun syncNow(
    uid: Int,
    repo: RecordingRepository,
    cloud: List<CloudItem>
) {
    // 1) Collect operationIds returned by server for this user.
    val serverOpIds = cloud.map { it.operationId }.toSet()

    // This snapshot is taken before any upsert, so the local-only check reflects the rows that
    // existed before this sync.
    val local = repo.listAll(uid)

    // 2) Upsert every cloud item locally and sync its summary language.
    for (item in cloud) {
        val createdAt = parseIsoMillis(item.createdAtIso)
        if (createdAt == null) {
            Timber.tag("RecordingTab")
                .e("⚠️ 时间解析失败: fileName=${item.fileName}, createdAt=${item.createdAtIso}")
        } else {
            val formatted = DateTimeFormatter.formatDateTime(createdAt, "yyyy-MM-dd HH:mm:ss")
            Timber.tag("RecordingTab")
                .d("✅ 时间解析成功: fileName=${item.fileName}, createdAt=${item.createdAtIso} -> $formatted")
        }
        // Fall back to the current time when the server time cannot be parsed.
        val createdAtMillis = createdAt ?: System.currentTimeMillis()
        Timber.tag("RecordingTab")
            .d("📄 [syncNow] 同步文件: fileName=${item.fileName}, userGroupCode=${item.userGroupCode}, groupName=${item.groupName}")
        // Only positive durations are stored, converted to milliseconds.
        val durationMs = item.durationSec?.takeIf { it > 0 }?.let { it * 1000L }
        // Every item is stored under the fixed "Default" value. A durationSec of 90 gives
        // durationMs 90000, while 0 or a negative value gives null.
        repo.upsertFromCloud(
            uid,
            item.operationId,
            item.fileName,
            createdAtMillis,
            "Default",
            item.userGroupCode,
            item.groupName,
            durationMs = durationMs
        )
        syncSummaryLanguageFromCloud(
            repo,
            uid,
            item.operationId,
            item.summaryLanguage,
            item.hasSummary
        )
    }

    // 3) Local-only items are those not present on server.
    val localOnly = local.filterNot { entity ->
        val opId = entity.operationId
        // Rows with a null operationId never match, so they always count as local-only.
        opId != null && serverOpIds.contains(opId)
    }

    // Nothing is deleted or uploaded here; local-only rows are just reported as warnings.
    if (localOnly.isNotEmpty()) {
        Timber.tag("RecordingTab").w("LocalOnly.size=${localOnly.size} (consider upload)")
        localOnly.forEachIndexed { index, entity ->
            Timber.tag("RecordingTab")
                .w("LocalOnly[$index] id=${entity.id}, name=${entity.fileName}, path=${entity.filePath}")
        }
    }
}
