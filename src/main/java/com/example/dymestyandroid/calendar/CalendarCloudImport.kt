/*
 * Keeps Android Calendar Provider rows that copy Google or Outlook cloud events in step with each
 * pull, keyed by mapping keys made of g| or o| plus the remote id. Four private SharedPreferences
 * stores share those keys: the registry of key to local event id, dismissal timestamps for copies
 * the user deleted, locally-edited flags, and the last remote updated snapshot. The upsert and
 * ensure paths check dismissal, provider mirrors and a title/start/end/all-day fingerprint before
 * inserting. The cleanup, reconcile and unbind paths delete rows through the ContentResolver and
 * clear the matching state.
 */
package com.example.dymestyandroid.calendar

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.CalendarContract
import com.example.dymestyandroid.schedule.cloud.ScheduleAndroidSource
import com.example.dymestyandroid.schedule.cloud.ScheduleClientSyncId
import com.example.dymestyandroid.schedule.cloud.ScheduleUserCloudPrefs
import timber.log.Timber
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone

private const val TAG = "CalendarCloudImport"

/** 注册表：mappingKey（g|/o| + 远端 id）-> 本机事件 id。 */
private const val PREFS_NAME = "rennorio_cloud_calendar_import_map"

/** 描述末尾的 Rennorio App 来源标记。 */
private const val RENNORIO_APP_SCHEDULE_ORIGIN_MARKER = "\n[RennorioSchedule:APP_ORIGIN]"

/** 描述是否以 Rennorio App 来源标记结尾。 */
private fun hasAppScheduleOriginMarker(description: String?): Boolean =
    description != null && description.endsWith(RENNORIO_APP_SCHEDULE_ORIGIN_MARKER)

/**
 * 用户曾在系统日历里删除「从云端导入」的本机副本后，同一三方日程再次拉取时不再自动写回。
 * 删除时间仅保存在本机，不写入 Calendar Provider。
 */
private const val DISMISSED_PREFS_NAME = "rennorio_cloud_import_user_dismissed"
/**
 * Key of the legacy string set inside the first dismissal store; migrateLegacyDismissedSetIfNeeded
 * empties that set into the timestamped store, which maps each mapping key to an epoch-millisecond
 * deletion time.
 */
private const val DISMISSED_SET_KEY = "keys"
private const val DISMISSED_TIMESTAMPS_PREFS_NAME = "rennorio_cloud_import_user_dismissed_v2"
/** 本机删除标记保留 90 天后自动失效。 */
private const val REMOTE_IMPORT_DISMISSED_TTL_MS = 90L * 24 * 60 * 60 * 1000L

/**
 * Both store accessors go through applicationContext, so any Context a caller holds reaches the
 * same preference files.
 */
private fun dismissedImportPrefs(ctx: Context) =
    ctx.applicationContext.getSharedPreferences(DISMISSED_PREFS_NAME, Context.MODE_PRIVATE)

private fun dismissedTimestampsPrefs(ctx: Context) =
    ctx.applicationContext.getSharedPreferences(DISMISSED_TIMESTAMPS_PREFS_NAME, Context.MODE_PRIVATE)

/** 删除标记是否仍在有效期内。 */
private fun isDismissedTimestampActive(deletedAtMs: Long, nowMs: Long = System.currentTimeMillis()): Boolean =
    deletedAtMs > 0L && nowMs - deletedAtMs <= REMOTE_IMPORT_DISMISSED_TTL_MS

/** 将旧版无时间戳的删除集合迁移为 key -> 删除时间。 */
private fun migrateLegacyDismissedSetIfNeeded(context: Context) {
    // A missing set and an empty set both become empty here, so the early return below covers both
    // the first run and every call after a finished migration.
    val legacy = dismissedImportPrefs(context).getStringSet(DISMISSED_SET_KEY, emptySet()).orEmpty()
    if (legacy.isEmpty()) return
    val now = System.currentTimeMillis()
    val editor = dismissedTimestampsPrefs(context).edit()
    // Each legacy key gets the current time as its deletion time, so a migrated dismissal stays
    // active for a full TTL from the moment of migration. Blank keys are dropped, and a key
    // already present in the timestamped store keeps its recorded time.
    legacy.forEach { key ->
        if (key.isNotBlank() && !dismissedTimestampsPrefs(context).contains(key)) {
            editor.putLong(key, now)
        }
    }
    editor.apply()
    // The legacy set is removed after the timestamps are queued, so the migration runs once: later
    // calls find an empty set and return early.
    dismissedImportPrefs(context).edit().remove(DISMISSED_SET_KEY).apply()
    Timber.tag(TAG).d("migrate legacy dismissed keys count=${legacy.size}")
}

/** 仅回收过期删除标记。 */
fun pruneExpiredCloudImportDismissals(context: Context): Int {
    // Migrating first means legacy keys are seen by this pass; they carry the current time, so
    // they always survive it.
    migrateLegacyDismissedSetIfNeeded(context)
    val prefs = dismissedTimestampsPrefs(context)
    val now = System.currentTimeMillis()
    val editor = prefs.edit()
    var removed = 0
    // Values that are not numbers are skipped and left in place. Example with the 90-day TTL
    // (7,776,000,000 ms): an entry written 91 days ago is removed, one written 89 days ago is
    // kept, and a stored zero or negative time is also removed because it never counts as active.
    prefs.all.forEach { (key, value) ->
        val deletedAt = (value as? Number)?.toLong() ?: return@forEach
        if (!isDismissedTimestampActive(deletedAt, now)) {
            editor.remove(key)
            removed++
        }
    }
    // The editor is applied only when something was removed; the return value is the number of
    // removed keys, zero when nothing expired.
    if (removed > 0) {
        editor.apply()
        Timber.tag(TAG).d("pruneExpiredCloudImportDismissals removed=$removed")
    }
    return removed
}

/**
 * Removes dismissal entries whose key starts with prefix from both the timestamped store and the
 * legacy set; with preserveEditedMappings, keys flagged as locally edited are kept in both stores.
 */
private fun clearDismissedTimestampsWithPrefix(
    context: Context,
    prefix: String,
    preserveEditedMappings: Boolean,
) {
    val prefs = dismissedTimestampsPrefs(context)
    val editor = prefs.edit()
    var removed = 0
    // Iterates a copied list of keys and edits through one editor that is applied once after the
    // loop.
    prefs.all.keys.toList().forEach { key ->
        if (!key.startsWith(prefix)) return@forEach
        if (preserveEditedMappings && isCloudImportLocallyEdited(context, key)) return@forEach
        editor.remove(key)
        removed++
    }
    editor.apply()
    // 兼容旧 key 集合
    val legacyPrefs = dismissedImportPrefs(context)
    val legacy = legacyPrefs.getStringSet(DISMISSED_SET_KEY, emptySet()).orEmpty()
    // The filter keeps a key when it lies outside the prefix, or inside it but preserved. Example:
    // prefix g| over the set {g|a, o|b}, with nothing edited, yields {o|b}.
    val filtered = legacy.filter { key ->
        if (!key.startsWith(prefix)) return@filter true
        preserveEditedMappings && isCloudImportLocallyEdited(context, key)
    }.toSet()
    // The legacy set is rewritten only when the filter actually dropped a key.
    if (filtered.size != legacy.size) {
        legacyPrefs.edit().putStringSet(DISMISSED_SET_KEY, filtered).apply()
    }
    if (removed > 0) {
        Timber.tag(TAG).d("clearDismissedTimestampsWithPrefix prefix=$prefix removed=$removed preserveEdited=$preserveEditedMappings")
    }
}

/** 用户已在系统日历中删除该本机导入副本，云端拉取时保持删除、不再写回。 */
fun isCloudImportUserDismissedFromLocal(context: Context, mappingKey: String): Boolean {
    // The deletion time is read with -1 as the absent value, so an unknown key returns false right
    // away.
    migrateLegacyDismissedSetIfNeeded(context)
    val prefs = dismissedTimestampsPrefs(context)
    val deletedAt = prefs.getLong(mappingKey, -1L)
    if (deletedAt < 0L) return false
    // An expired entry is deleted as it is read, so this returns false now and later lookups miss
    // it without checking the clock again.
    if (!isDismissedTimestampActive(deletedAt)) {
        prefs.edit().remove(mappingKey).apply()
        return false
    }
    return true
}

/** 记录删除标记（云端拉取同步时跳过写回）。 */
fun markCloudImportUserDismissedFromLocal(context: Context, mappingKey: String) {
    // Writing the current time overwrites any earlier time, which restarts the 90-day TTL for this
    // key.
    migrateLegacyDismissedSetIfNeeded(context)
    dismissedTimestampsPrefs(context).edit().putLong(mappingKey, System.currentTimeMillis()).apply()
    // The same key is also removed from the legacy set, so a later migration cannot bring it back
    // with a fresh time.
    val legacy = dismissedImportPrefs(context).getStringSet(DISMISSED_SET_KEY, emptySet()).orEmpty()
    if (mappingKey in legacy) {
        dismissedImportPrefs(context).edit().putStringSet(DISMISSED_SET_KEY, legacy - mappingKey).apply()
    }
}

/** 撤销删除标记。 */
fun clearCloudImportUserDismissedFromLocal(context: Context, mappingKey: String) {
    // Unlike the read and mark paths, this does not migrate first; it edits the timestamped store
    // and the legacy set directly.
    dismissedTimestampsPrefs(context).edit().remove(mappingKey).apply()
    val legacy = dismissedImportPrefs(context).getStringSet(DISMISSED_SET_KEY, emptySet()).orEmpty()
    if (mappingKey in legacy) {
        dismissedImportPrefs(context).edit().putStringSet(DISMISSED_SET_KEY, legacy - mappingKey).apply()
    }
}

/** 清理某一来源邮箱的删除标记（保留本机编辑过的映射），允许重新导入同步。 */
fun clearCloudImportDismissedForMailSource(context: Context, source: ImportedScheduleSource) {
    // The source picks the key prefix: GOOGLE maps to g| and OUTLOOK to o|, matching the keys the
    // registry uses.
    val prefix = when (source) {
        ImportedScheduleSource.GOOGLE -> "g|"
        ImportedScheduleSource.OUTLOOK -> "o|"
    }
    // Dismissals for keys flagged as locally edited are kept; all other dismissals under the
    // prefix are cleared, so those events can be written back on the next pull.
    clearDismissedTimestampsWithPrefix(context, prefix, preserveEditedMappings = true)
}

/** 本机上次为导入日程写入的远端 updated 快照（ISO 字符串）。 */
private const val REMOTE_UPDATED_PREFS_NAME = "rennorio_cloud_import_remote_updated_iso"

/**
 * Store of mapping key to the remote updated value as a trimmed ISO string, read when deciding
 * whether a dismissed copy may come back.
 */
private fun remoteUpdatedPrefs(ctx: Context) =
    ctx.applicationContext.getSharedPreferences(REMOTE_UPDATED_PREFS_NAME, Context.MODE_PRIVATE)

/** 读取上次成功写入时的远端 updated 快照。 */
private fun getCloudImportRemoteUpdatedSnapshot(context: Context, mappingKey: String): String? =
    remoteUpdatedPrefs(context).getString(mappingKey, null)?.takeIf { it.isNotBlank() }

/** 写入远端 updated 快照。 */
private fun putCloudImportRemoteUpdatedSnapshot(context: Context, mappingKey: String, iso: String) {
    // The value is trimmed before storing, and resolveCloudImportDismissDecision trims the
    // incoming value too, so whitespace alone never looks like a remote change.
    remoteUpdatedPrefs(context).edit().putString(mappingKey, iso.trim()).apply()
}

/**
 * Used when a mapping is dropped, so a later import of the same key cannot compare against an old
 * snapshot.
 */
private fun clearCloudImportRemoteUpdatedSnapshot(context: Context, mappingKey: String) {
    remoteUpdatedPrefs(context).edit().remove(mappingKey).apply()
}

/** 导入成功后记录远端 updated 快照。 */
private fun recordRemoteSnapshotAfterSuccessfulUpsert(
    context: Context,
    mappingKey: String,
    remoteUpdatedIso: String?,
) {
    // A null or blank updated value leaves the earlier snapshot in place instead of erasing it.
    val iso = remoteUpdatedIso?.trim().orEmpty()
    if (iso.isNotBlank()) {
        putCloudImportRemoteUpdatedSnapshot(context, mappingKey, iso)
    }
}

/**
 * 用户已删除本机副本时：本轮远端 updated 与快照都存在且不一致才撤销删除标记并允许写回，否则跳过。
 * @param remoteUpdatedIso 本轮 GET 实体的 updated
 */
private fun resolveCloudImportDismissDecision(
    context: Context,
    mappingKey: String,
    remoteUpdatedIso: String?,
): CloudImportDismissDecision {
    // A key that is not dismissed returns NotDismissed without reading the snapshot; this call
    // also drops an expired dismissal on the way.
    if (!isCloudImportUserDismissedFromLocal(context, mappingKey)) {
        return CloudImportDismissDecision.NotDismissed
    }
    val remote = remoteUpdatedIso?.trim()?.takeIf { it.isNotEmpty() }
    val snapshot = getCloudImportRemoteUpdatedSnapshot(context, mappingKey)

    // The dismissal is lifted only when both values exist and differ. Example: snapshot v1 and
    // remote v2 give AllowAfterRemoteChange and clear the mark; remote v1, a missing remote value,
    // or no snapshot at all give SkipDismissed.
    if (remote != null && snapshot != null && remote != snapshot) {
        clearCloudImportUserDismissedFromLocal(context, mappingKey)
        return CloudImportDismissDecision.AllowAfterRemoteChange
    }
    Timber.tag(TAG).d("skip import: user dismissed key=$mappingKey")
    return CloudImportDismissDecision.SkipDismissed
}

/**
 * True only for SkipDismissed; because it goes through resolveCloudImportDismissDecision, calling
 * it can also clear a dismissal when the remote value changed.
 */
private fun shouldSkipCloudImportDueToUserDismiss(
    context: Context,
    mappingKey: String,
    remoteUpdatedIso: String?,
): Boolean =
    resolveCloudImportDismissDecision(context, mappingKey, remoteUpdatedIso) ==
        CloudImportDismissDecision.SkipDismissed

/** 邮箱/三方日程在本地编辑后，后台同步不得覆盖（仅用户删除本机副本时例外）。 */
private const val EDITED_PREFS_NAME = "rennorio_cloud_import_locally_edited"

/**
 * Store of mapping key to true for events the user edited on the device; a key with no entry
 * counts as not edited.
 */
private fun editedPrefs(ctx: Context) =
    ctx.applicationContext.getSharedPreferences(EDITED_PREFS_NAME, Context.MODE_PRIVATE)

/**
 * Reads false for any key without a flag, including keys never imported.
 */
fun isCloudImportLocallyEdited(context: Context, mappingKey: String): Boolean =
    editedPrefs(context).getBoolean(mappingKey, false)

fun markCloudImportLocallyEdited(context: Context, mappingKey: String) {
    editedPrefs(context).edit().putBoolean(mappingKey, true).apply()
}

/**
 * Removes the entry rather than writing false, so the key no longer shows up in scans of the
 * edited store.
 */
fun clearCloudImportLocallyEdited(context: Context, mappingKey: String) {
    editedPrefs(context).edit().remove(mappingKey).apply()
}

/** 本地导入事件映射 key 中的 Gmail/Outlook 远端事件 id，缺失时为 null。 */
fun cloudImportEmailSourceIdForLocalEvent(context: Context, localEventId: Long): String? {
    // The mapping key comes from a reverse scan of the registry; a key with only whitespace after
    // the prefix, such as g| followed by spaces, yields null, as does any key with another prefix.
    val mappingKey = getCloudImportMappingKeyForLocalEventId(context, localEventId) ?: return null
    return when {
        mappingKey.startsWith("g|") ->
            mappingKey.removePrefix("g|").trim().takeIf { it.isNotEmpty() }
        mappingKey.startsWith("o|") ->
            mappingKey.removePrefix("o|").trim().takeIf { it.isNotEmpty() }
        else -> null
    }
}

/** 本地导入事件对应的 schedule source（类型, `google:`/`outlook:` + 远端 id）。 */
fun cloudImportScheduleSourcePairForLocalEvent(context: Context, localEventId: Long): Pair<String, String>? {
    // Example: a row mapped under o|abc gives the pair OUTLOOK to outlook:abc, and a row under
    // g|abc gives GOOGLE to google:abc; an empty id after trimming gives null.
    val mappingKey = getCloudImportMappingKeyForLocalEventId(context, localEventId) ?: return null
    return when {
        mappingKey.startsWith("g|") -> {
            val id = mappingKey.removePrefix("g|").trim()
            if (id.isEmpty()) null else "GOOGLE" to "google:$id"
        }
        mappingKey.startsWith("o|") -> {
            val id = mappingKey.removePrefix("o|").trim()
            if (id.isEmpty()) null else "OUTLOOK" to "outlook:$id"
        }
        else -> null
    }
}

fun isOutlookMailCalendarAccountType(accountType: String): Boolean {
    // The account type is trimmed and lowercased first. Example: an account type that contains
    // outlook in any letter case matches; com.exchange must match exactly, with no suffix.
    val t = accountType.trim().lowercase()
    return t == "com.microsoft" ||
        t.startsWith("com.microsoft.") ||
        t.contains("outlook") ||
        t == "com.exchange"
}

/** 邮箱云端 id（已去 `google:` / `outlook:` 前缀）绑定的本机同步事件。 */
fun localEventIdForEmailRemoteSourceId(context: Context, remoteSourceId: String): Long? {
    // The Google key is tried first; when both g|id and o|id are registered, the Google binding
    // wins.
    val id = remoteSourceId.trim()
    if (id.isEmpty()) return null
    return CloudCalendarImportRegistry.getLocalEventId(context, "g|$id")
        ?: CloudCalendarImportRegistry.getLocalEventId(context, "o|$id")
}

/**
 * 从 schedule source 提取邮箱侧远端 id：
 * - GOOGLE：`google:<eventId>` → `<eventId>`
 * - OUTLOOK：`outlook:<eventId>` → `<eventId>`
 * - EMAIL：sourceId 原样返回
 */
fun emailRemoteIdFromScheduleSource(sourceType: String?, sourceId: String?): String? {
    // Example: type google with sourceId google:abc is uppercased to GOOGLE and gives abc; type
    // EMAIL with sourceId abc gives abc unchanged; any other type, or a blank sourceId, gives
    // null. Prefix removal is case-sensitive.
    val type = sourceType?.trim()?.uppercase().orEmpty()
    val raw = sourceId?.trim().orEmpty()
    if (raw.isEmpty()) return null
    return when (type) {
        "EMAIL" -> raw
        "GOOGLE" ->
            raw.removePrefix("google:").trim().takeIf { it.isNotEmpty() }
        "OUTLOOK" ->
            raw.removePrefix("outlook:").trim().takeIf { it.isNotEmpty() }
        else -> null
    }
}

/**
 * 为本地行登记与邮箱导入相同的映射，避免后续邮箱同步重复插入。
 * [sourceType] 为 EMAIL / GOOGLE（登记为 g|）或 OUTLOOK（登记为 o|）；已有映射指向其它本地行时不覆盖。
 */
fun registerCloudImportMappingForScheduleSource(
    context: Context,
    sourceType: String?,
    sourceId: String?,
    localEventId: Long,
) {
    // Non-positive ids are ignored, since no Provider row has such an id.
    if (localEventId <= 0L) return
    // When the row is missing or flagged deleted the window is null, the provider-calendar check
    // is skipped, and registration still goes ahead.
    val eventWindow = loadLocalEventWindow(context, localEventId)
    // 邮箱厂商同步日历上的行不登记为导入映射。
    if (eventWindow != null && isMailProviderSyncCalendar(context, eventWindow.calendarId)) {
        Timber.tag(TAG).d(
            "%s",
            "skip register mapping on provider calendar eventId=$localEventId calendarId=${eventWindow.calendarId}",
        )
        return
    }
    // EMAIL and GOOGLE both register under g|, OUTLOOK under o|; any other type returns before
    // anything is written.
    val id = emailRemoteIdFromScheduleSource(sourceType, sourceId) ?: return
    val key = when (sourceType?.trim()?.uppercase()) {
        "OUTLOOK" -> "o|$id"
        "EMAIL",
        "GOOGLE",
        -> "g|$id"
        else -> return
    }
    // An existing mapping to a different row wins and the call returns without overwriting it; a
    // mapping that already points to this row is written again with the same value.
    val existingLocalId = CloudCalendarImportRegistry.getLocalEventId(context, key)
    if (existingLocalId != null && existingLocalId != localEventId) return
    CloudCalendarImportRegistry.putLocalEventId(context, key, localEventId)
}

/** 兼容旧调用：邮箱云端 id 即映射 sourceId。 */
fun registerCloudImportMappingForEmailDownlink(
    context: Context,
    remoteSourceId: String,
    localEventId: Long,
) {
    // Passing EMAIL means the id is taken as given and registered under g|.
    registerCloudImportMappingForScheduleSource(
        context,
        sourceType = "EMAIL",
        sourceId = remoteSourceId,
        localEventId = localEventId,
    )
}

/** 导入行写入的 Rennorio 远端标记 customAppUri。 */
private fun rennorioRemoteMarkerUriForImportKey(mappingKey: String): String? {
    // The id is taken out of the key first, so a key with a blank id or an unknown prefix gets no
    // marker and the import writes no custom app fields.
    val remoteSourceId = when {
        mappingKey.startsWith("g|") ->
            mappingKey.removePrefix("g|").trim().takeIf { it.isNotEmpty() }
        mappingKey.startsWith("o|") ->
            mappingKey.removePrefix("o|").trim().takeIf { it.isNotEmpty() }
        else -> null
    } ?: return null
    return when {
        mappingKey.startsWith("g|") ->
            ScheduleAndroidSource.remoteGoogleMarkerUri(remoteSourceId)
        mappingKey.startsWith("o|") ->
            ScheduleAndroidSource.remoteOutlookMarkerUri(remoteSourceId)
        else -> null
    }
}

/** 从 Rennorio 远端标记 URI 解析 mappingKey。 */
fun cloudImportMappingKeyFromRennorioAppUri(uriText: String?): String? {
    // The source is parsed first, so any URI that is not a remote marker leaves early. Example: a
    // marker whose path is outlook with query id=abc gives o|abc; a missing or blank id gives
    // null.
    val src = importedScheduleSourceFromRennorioAppUri(uriText) ?: return null
    val uri = runCatching { Uri.parse(uriText?.trim().orEmpty()) }.getOrNull() ?: return null
    val remoteId = uri.getQueryParameter("id")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return when (src) {
        ImportedScheduleSource.GOOGLE -> "g|$remoteId"
        ImportedScheduleSource.OUTLOOK -> "o|$remoteId"
    }
}

/**
 * 解析 Provider 行的 mappingKey（注册表优先，其次 customAppUri，最后 _sync_id + 日历账户类型）。
 */
fun cloudImportMappingKeyForLocalEvent(
    context: Context,
    localEventId: Long,
    customAppUri: String? = null,
    syncId: String? = null,
    calendarAccountType: String? = null,
): String? =
    getCloudImportMappingKeyForLocalEventId(context, localEventId)
        ?: cloudImportMappingKeyFromRennorioAppUri(
            customAppUri ?: loadRennorioCustomAppUriByEventIds(context, listOf(localEventId))[localEventId],
        )
        ?: syncId?.trim()?.takeIf { it.isNotEmpty() }?.let { sid ->
            when {
                // This sync-id fallback runs only when neither the registry nor the marker URI
                // gave a key. The exact account type com.google gives g|, an Outlook-style type
                // gives o|, and any other type or a blank sync id gives null.
                calendarAccountType?.trim() == "com.google" -> "g|$sid"
                isOutlookMailCalendarAccountType(calendarAccountType?.trim().orEmpty()) ->
                    "o|$sid"
                else -> null
            }
        }

/**
 * Reads _SYNC_ID for a batch of event ids, skipping non-positive and repeated ids. Rows that are
 * missing or flagged deleted get no entry, and a blank sync id maps to null.
 */
fun loadEventSyncIdsByEventIds(
    context: Context,
    eventIds: Collection<Long>,
): Map<Long, String?> {
    val ids = eventIds.filter { it > 0L }.distinct()
    if (ids.isEmpty()) return emptyMap()
    val out = HashMap<Long, String?>(ids.size)
    val projection = arrayOf(
        CalendarContract.Events._ID,
        CalendarContract.Events._SYNC_ID,
    )
    // Queries run in chunks of 80 bound placeholders. Example: 200 ids make three queries of 80,
    // 80 and 40 ids.
    for (chunk in ids.chunked(80)) {
        val placeholders = chunk.joinToString(",") { "?" }
        val selection = "${CalendarContract.Events._ID} IN ($placeholders) AND ${CalendarContract.Events.DELETED}=0"
        val args = chunk.map { it.toString() }.toTypedArray()
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            projection,
            selection,
            args,
            null,
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(CalendarContract.Events._ID)
            // When the sync-id column is absent the index is -1 and every returned row maps to
            // null.
            val syncCol = cursor.getColumnIndex(CalendarContract.Events._SYNC_ID)
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(idCol)
                val syncId = if (syncCol >= 0) {
                    cursor.getString(syncCol)?.trim()?.takeIf { it.isNotEmpty() }
                } else {
                    null
                }
                out[eventId] = syncId
            }
        }
    }
    return out
}

/** 解析 Rennorio 远端标记（events.customAppUri）中的邮箱来源。 */
fun importedScheduleSourceFromRennorioAppUri(uriText: String?): ImportedScheduleSource? {
    // The scheme check ignores case, and so do the host and path checks; slashes around the path
    // are trimmed, so both /google and google/ match. Any other host or path gives null.
    val raw = uriText?.trim().orEmpty()
    if (!raw.startsWith("rennorio://", ignoreCase = true)) return null
    val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return null
    if (uri.host?.lowercase() != "remote") return null
    return when (uri.path?.trim('/')?.lowercase()) {
        "google" -> ImportedScheduleSource.GOOGLE
        "outlook" -> ImportedScheduleSource.OUTLOOK
        else -> null
    }
}

/** 按事件 id 批量读取 customAppUri。 */
fun loadRennorioCustomAppUriByEventIds(
    context: Context,
    eventIds: Collection<Long>,
): Map<Long, String?> {
    // Same batching as loadEventSyncIdsByEventIds: 80 ids per query, deleted rows left out, and a
    // missing column maps each found row to null.
    val ids = eventIds.filter { it > 0L }.distinct()
    if (ids.isEmpty()) return emptyMap()
    val out = HashMap<Long, String?>(ids.size)
    val projection = arrayOf(
        CalendarContract.Events._ID,
        CalendarContract.Events.CUSTOM_APP_URI,
    )
    for (chunk in ids.chunked(80)) {
        val placeholders = chunk.joinToString(",") { "?" }
        val selection = "${CalendarContract.Events._ID} IN ($placeholders) AND ${CalendarContract.Events.DELETED}=0"
        val args = chunk.map { it.toString() }.toTypedArray()
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            projection,
            selection,
            args,
            null,
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(CalendarContract.Events._ID)
            val uriCol = cursor.getColumnIndex(CalendarContract.Events.CUSTOM_APP_URI)
            while (cursor.moveToNext()) {
                out[cursor.getLong(idCol)] = if (uriCol >= 0) cursor.getString(uriCol) else null
            }
        }
    }
    return out
}

/** 列表/详情来源展示：注册表优先，否则按 Rennorio App 标记兜底。 */
fun resolveImportedScheduleSourceForDisplay(
    eventId: Long,
    registry: Map<Long, ImportedScheduleSource>,
    customAppUriByEventId: Map<Long, String?>,
): ImportedScheduleSource? =
    registry[eventId] ?: importedScheduleSourceFromRennorioAppUri(customAppUriByEventId[eventId])

/**
 * Reverse lookup by scanning the whole registry store. When several keys point to the same id, the
 * first one met in the map's iteration order is returned; values that are not numbers never match.
 */
fun getCloudImportMappingKeyForLocalEventId(context: Context, localEventId: Long): String? {
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    for ((key, value) in prefs.all) {
        if (!key.startsWith("g|") && !key.startsWith("o|")) continue
        if ((value as? Number)?.toLong() == localEventId) return key
    }
    return null
}

/** 本地编辑邮箱/三方日程后调用，标记之后不再由后台拉取覆盖（除非用户删除本机副本）。 */
fun notifyCloudImportedEventEditedLocally(context: Context, localEventId: Long) {
    // Does nothing for a row that has no mapping, so edits to events that were not imported leave
    // the edited store untouched.
    val key = getCloudImportMappingKeyForLocalEventId(context, localEventId) ?: return
    markCloudImportLocallyEdited(context, key)
}

/** 该行是否已被用户在本机编辑（含 Rennorio App 标记里的 edited=1）。 */
fun isRemoteThirdPartyEventEditedLocally(context: Context, localEventId: Long): Boolean {
    // A row counts as edited when either its mapping key carries the edited flag or its
    // customAppUri contains edited=1 in any letter case.
    if (localEventId <= 0L) return false
    val mappingKey = getCloudImportMappingKeyForLocalEventId(context, localEventId)
    if (mappingKey != null && isCloudImportLocallyEdited(context, mappingKey)) return true
    val customAppUri = loadRennorioCustomAppUriByEventIds(context, listOf(localEventId))[localEventId]
    return customAppUri?.contains("edited=1", ignoreCase = true) == true
}

/** 用户在系统日历删除 Rennorio 远端副本后：标记 dismiss、清映射，供云端拉取决定是否跳过写回。 */
fun cleanupCloudImportAfterUserDeletedLocalEvent(context: Context, localEventId: Long) {
    // The delete context is null when the row is missing or already flagged deleted; the custom
    // URI lookup also skips deleted rows, so for such a row the key can only come from the
    // registry.
    val deleteContext = loadLocalEventDeleteContext(context, localEventId)
    val eventIsOnProviderCalendar = deleteContext?.let { isMailProviderSyncCalendar(context, it.calendarId) } ?: false
    val accountType = deleteContext?.let { calendarAccountType(context, it.calendarId) }
    val mappingKey = cloudImportMappingKeyForLocalEvent(
        context,
        localEventId,
        customAppUri = null,
        syncId = deleteContext?.syncId,
        accountType,
    ) ?: return
    // The dismissal mark, the mapping and the edited flag are cleared or set here, but the remote
    // snapshot is kept, so a later pull can tell whether the remote event changed since the
    // delete.
    markCloudImportUserDismissedFromLocal(context, mappingKey)
    CloudCalendarImportRegistry.removeMapping(context, mappingKey)
    clearCloudImportLocallyEdited(context, mappingKey)
    // 非厂商日历上的副本被删时，一并删除厂商日历中同指纹且未映射的镜像
    val source = when {
        mappingKey.startsWith("g|") -> ImportedScheduleSource.GOOGLE
        mappingKey.startsWith("o|") -> ImportedScheduleSource.OUTLOOK
        else -> null
    }
    // Only a copy that lived outside provider calendars triggers this: all Google or Outlook-type
    // calendars, including hidden ones, are searched for an unmapped row with the same
    // fingerprint, and that row is force-deleted.
    if (source != null && deleteContext != null && !eventIsOnProviderCalendar) {
        val providerCopyId = findMailProviderMirrorForFingerprint(
            context,
            source,
            deleteContext.title,
            deleteContext.dtStart,
            deleteContext.dtEnd,
            deleteContext.allDay,
            mailProviderCalendarIdsForUnbindPurge(context),
        )
        if (providerCopyId != null && providerCopyId != localEventId) {
            forceDeleteLocalCalendarEvent(context, providerCopyId)
        }
    }
}

fun resolveImportedScheduleSource(context: Context, localEventId: Long): ImportedScheduleSource? =
    CloudCalendarImportRegistry.sourceForLocalEventId(context, localEventId)

fun importedScheduleSourceMap(context: Context): Map<Long, ImportedScheduleSource> =
    CloudCalendarImportRegistry.sourceMap(context)

/** 注册表中某邮箱来源已绑定的本地事件 ID（含已删除，仅作候选）。 */
fun listLocalEventIdsForImportedMailSource(context: Context, source: ImportedScheduleSource): List<Long> {
    // Only registry entries with this source's prefix are read; values that are not numbers or are
    // not positive are dropped.
    val prefix = when (source) {
        ImportedScheduleSource.GOOGLE -> "g|"
        ImportedScheduleSource.OUTLOOK -> "o|"
    }
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // The ids are de-duplicated but not checked against the Provider, so some may point to rows
    // that no longer exist.
    return prefs.all.entries.mapNotNull { (key, value) ->
        if (!key.startsWith(prefix)) return@mapNotNull null
        (value as? Number)?.toLong()?.takeIf { it > 0L }
    }.distinct()
}

/** 解绑扫描用的本机可写日历 id。 */
private fun writableCalendarIdsForMailUnbindScan(context: Context): Set<Long> =
    buildSet {
        // Both candidate calendars are optional; when both lookups return the same id, the set
        // holds it once.
        getBestWritableCalendarIdForCloudImport(context)?.let { add(it) }
        getBestWritableCalendarId(context)?.let { add(it) }
    }

/** 注册表中该邮箱来源已登记的厂商 sourceId。 */
fun listRemoteSourceIdsInMailRegistry(context: Context, source: ImportedScheduleSource): Set<String> {
    val prefix = when (source) {
        ImportedScheduleSource.GOOGLE -> "g|"
        ImportedScheduleSource.OUTLOOK -> "o|"
    }
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Returns the remote ids behind this source's keys, trimmed, with empty ids left out.
    return prefs.all.keys.asSequence()
        .filter { it.startsWith(prefix) }
        .map { it.removePrefix(prefix).trim() }
        .filter { it.isNotEmpty() }
        .toSet()
}

/**
 * 解绑前收集本机需删除的本地行：
 * - 注册表 g|/o| 映射与注册表来源
 * - 本机可写日历里注册表来源、customAppUri、映射前缀或远端 id 属于该邮箱的行
 *   （带 [RENNORIO_APP_SCHEDULE_ORIGIN_MARKER] 且无任何来源的行跳过）
 * 再按指纹展开，只保留仍存在且不在厂商同步日历上的行。
 */
fun collectLocalEventIdsForMailUnbind(context: Context, source: ImportedScheduleSource): List<Long> {
    // LinkedHashSet keeps first-seen order and drops repeats as ids come in from the registry, the
    // source map and the calendar scan.
    val ids = LinkedHashSet<Long>()
    ids.addAll(listLocalEventIdsForImportedMailSource(context, source))
    importedScheduleSourceMap(context).forEach { (localId, registrySource) ->
        if (registrySource == source && localId > 0L) ids.add(localId)
    }
    val mappingPrefix = when (source) {
        ImportedScheduleSource.GOOGLE -> "g|"
        ImportedScheduleSource.OUTLOOK -> "o|"
    }
    val registrySourceIds = listRemoteSourceIdsInMailRegistry(context, source)
    // Each writable calendar is scanned for live rows; rows already collected are skipped before
    // any per-row lookups.
    for (calId in writableCalendarIdsForMailUnbindScan(context)) {
        val selection = "${CalendarContract.Events.CALENDAR_ID}=? AND ${CalendarContract.Events.DELETED}=0"
        val args = arrayOf(calId.toString())
        val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.CUSTOM_APP_URI,
        )
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            projection,
            selection,
            args,
            null,
        )?.use { c ->
            val idCol = c.getColumnIndexOrThrow(CalendarContract.Events._ID)
            val descCol = c.getColumnIndex(CalendarContract.Events.DESCRIPTION)
            val uriCol = c.getColumnIndex(CalendarContract.Events.CUSTOM_APP_URI)
            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                if (id <= 0L) continue
                if (id in ids) continue
                val registrySrc = resolveImportedScheduleSource(context, id)
                // Rows whose description ends with the app-origin marker are skipped only when
                // neither the registry nor the marker URI gives them a source. When the
                // description column is missing this filter is not applied.
                if (descCol >= 0) {
                    val desc = c.getString(descCol).orEmpty()
                    val hasAppOrigin = hasAppScheduleOriginMarker(desc)
                    if (hasAppOrigin && registrySrc == null &&
                        (uriCol < 0 || importedScheduleSourceFromRennorioAppUri(c.getString(uriCol)) == null)
                    ) {
                        continue
                    }
                }
                // A row is collected when any one of four tests matches: its registry source, its
                // marker URI, its mapping-key prefix, or its remote id being registered under this
                // source's prefix.
                val matchesRegistrySource = registrySrc == source
                val matchesUri =
                    uriCol >= 0 &&
                        importedScheduleSourceFromRennorioAppUri(c.getString(uriCol)) == source
                val mappingKey = getCloudImportMappingKeyForLocalEventId(context, id)
                val matchesMapping = mappingKey?.startsWith(mappingPrefix) == true
                // The remote id is taken from the row's own mapping key of either prefix. Example:
                // a row mapped as o|abc still matches a GOOGLE unbind when g|abc is also
                // registered.
                val emailRemoteId = cloudImportEmailSourceIdForLocalEvent(context, id)
                val matchesRegistrySourceId =
                    emailRemoteId != null && registrySourceIds.contains(emailRemoteId)
                if (matchesRegistrySource || matchesUri || matchesMapping || matchesRegistrySourceId) {
                    ids.add(id)
                }
            }
        }
    }
    // Collected ids are widened to same-fingerprint peers, then only rows that still exist and are
    // not on provider sync calendars are returned.
    return expandMailUnbindEventIdsWithFingerprintPeers(
        context,
        ids,
        calendarIdsForMailUnbindFingerprintExpand(context),
    ).filter { localCalendarEventStillExists(context, it) }
     .filterNot { isNativeMailProviderSyncEvent(context, it) }
}

/**
 * 解绑时收集本机可写日历中、来源属于该邮箱的用户日程镜像行（按 customAppUri 中的 clientSyncId 判定，
 * 本机编辑过的行跳过），合并 [seedIds] 后按指纹展开。
 */
fun collectUserScheduleMirrorIdsForMailUnbind(
    context: Context,
    source: ImportedScheduleSource,
    prefs: ScheduleUserCloudPrefs,
    seedIds: Collection<Long> = emptyList(),
): List<Long> {
    // Remote ids registered for this source are turned into client sync ids with the EMAIL source
    // type, so mirror rows can be matched against them directly.
    val registryRemoteIds = listRemoteSourceIdsInMailRegistry(context, source)
        .map { ScheduleClientSyncId.fromSource("EMAIL", it) }
        .toSet()
    val mailSourceTypes = setOf(
        "EMAIL",
        "GOOGLE",
        "OUTLOOK",
    )
    val extras = LinkedHashSet<Long>()
    for (calId in writableCalendarIdsForMailUnbindScan(context)) {
        val selection = "${CalendarContract.Events.CALENDAR_ID}=? AND ${CalendarContract.Events.DELETED}=0"
        val args = arrayOf(calId.toString())
        val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.CUSTOM_APP_URI,
        )
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            projection,
            selection,
            args,
            null,
        )?.use { c ->
            val idCol = c.getColumnIndexOrThrow(CalendarContract.Events._ID)
            val uriCol = c.getColumnIndex(CalendarContract.Events.CUSTOM_APP_URI)
            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                // Rows already collected or edited on the device are skipped, so a user's changes
                // are never swept up by an unbind.
                if (id <= 0L || id in extras) continue
                if (isRemoteThirdPartyEventEditedLocally(context, id)) continue
                val customAppUri = if (uriCol >= 0) c.getString(uriCol) else null
                // Only rows whose customAppUri yields a client sync id are considered; all other
                // rows are skipped.
                val clientSyncId = ScheduleAndroidSource.clientSyncIdFromUserScheduleMirrorUri(customAppUri)
                    ?: continue
                val isMailMirror = when {
                    // A client sync id derived from the registry marks the row as a mail mirror
                    // without further checks.
                    clientSyncId in registryRemoteIds -> true
                    else -> {
                        // Otherwise the schedule prefs must know a mail source type; EMAIL and
                        // GOOGLE map to GOOGLE, OUTLOOK to OUTLOOK, and a mismatch with the
                        // requested source skips the row.
                        val sourceType = prefs.sourceTypeFor(clientSyncId) ?: continue
                        if (sourceType !in mailSourceTypes) continue
                        val sourcePairType =
                            if (sourceType == "OUTLOOK") {
                                ImportedScheduleSource.OUTLOOK
                            } else {
                                ImportedScheduleSource.GOOGLE
                            }
                        if (sourcePairType != source) continue
                        // The final test is ownership of the remote id, resolved through the
                        // registry source, the registered ids and the opposite-prefix key.
                        emailRemoteSourceIdBelongsToMailSource(
                            context = context,
                            source = source,
                            localEventId = id,
                            remoteSourceId =
                                emailRemoteIdFromScheduleSource(sourceType, prefs.sourceIdFor(clientSyncId)),
                        )
                    }
                }
                if (isMailMirror) extras.add(id)
            }
        }
    }
    val hits = extras
    // With no mirror hits the result is empty even when seedIds is not, so the seeds are only
    // widened when at least one mirror was found.
    if (hits.isEmpty()) return emptyList()
    val merged = LinkedHashSet<Long>(seedIds)
    merged.addAll(hits)
    return expandMailUnbindEventIdsWithFingerprintPeers(
        context,
        merged,
        calendarIdsForMailUnbindFingerprintExpand(context),
    ).filter { localCalendarEventStillExists(context, it) }
     .filterNot { isNativeMailProviderSyncEvent(context, it) }
}

/** 按种子事件指纹在给定日历及种子所在日历中展开同指纹重复行；结果排除厂商同步日历上的行。 */
fun expandMailUnbindEventIdsWithFingerprintPeers(
    context: Context,
    seedIds: Collection<Long>,
    restrictToCalendarIds: Set<Long>,
): List<Long> {
    // Seed ids are always part of the result, subject only to the provider-calendar filter at the
    // end.
    if (seedIds.isEmpty()) return emptyList()
    val result = LinkedHashSet<Long>(seedIds)
    val seedProjection = arrayOf(
        CalendarContract.Events._ID,
        CalendarContract.Events.CALENDAR_ID,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND,
        CalendarContract.Events.ALL_DAY,
    )
    for (eventId in seedIds) {
        if (eventId <= 0L) continue
        val eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        val seed = context.contentResolver.query(eventUri, seedProjection, null, null, null)?.use { c ->
            if (!c.moveToFirst()) return@use null
            val title = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events.TITLE)).orEmpty()
            val start = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTSTART))
            val dtEndCol = c.getColumnIndex(CalendarContract.Events.DTEND)
            // A null DTEND falls back to the start, so the fingerprint search then looks for peers
            // whose end equals their start.
            val end = if (dtEndCol >= 0 && !c.isNull(dtEndCol)) c.getLong(dtEndCol) else start
            val allDay = c.getInt(c.getColumnIndexOrThrow(CalendarContract.Events.ALL_DAY)) == 1
            val calId = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.CALENDAR_ID))
            FingerprintSeed(title, start, end, allDay, calId)
        } ?: continue
        // Example: restrictToCalendarIds {5, 7} with the seed on calendar 9 scans {5, 7, 9}; an
        // empty restriction scans only calendar 9.
        val scanCalendarIds = restrictToCalendarIds
            .takeIf { it.isNotEmpty() }
            ?.plus(seed.calendarId)
            ?: setOf(seed.calendarId)
        for (calId in scanCalendarIds) {
            if (calId <= 0L) continue
            // Provider sync calendars are never scanned, so their rows cannot enter the result
            // through this search.
            if (isMailProviderSyncCalendar(context, calId)) continue
            for (peer in queryEventsMatchingFingerprint(
                context,
                calId,
                seed.title,
                seed.startMs,
                seed.endMs,
                seed.allDay,
            )) {
                result.add(peer.eventId)
            }
        }
    }
    // Seeds that sit on provider sync calendars are removed here as well.
    return result.filterNot { isNativeMailProviderSyncEvent(context, it) }
}

/**
 * 直接删除 Provider 行（删除无效时置 deleted=1），不写删除标记。
 */
fun forceDeleteLocalCalendarEvent(context: Context, eventId: Long): Boolean {
    // Non-positive ids return false without touching the Provider.
    if (eventId <= 0L) return false
    val eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
    // A plain delete is tried first; when it affects no rows, the row is flagged DELETED=1
    // instead. Both paths notify Events and Instances observers on success, and any exception
    // gives false.
    return runCatching {
        val deleted = context.contentResolver.delete(eventUri, null, null)
        if (deleted > 0) {
            context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
            context.contentResolver.notifyChange(CalendarContract.Instances.CONTENT_URI, null)
            return@runCatching true
        }
        val values = ContentValues().apply { put(CalendarContract.Events.DELETED, 1) }
        val updated = context.contentResolver.update(eventUri, values, null, null)
        if (updated > 0) {
            context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
            context.contentResolver.notifyChange(CalendarContract.Instances.CONTENT_URI, null)
        }
        updated > 0
    }.getOrElse { false }
}

/** 本地行的远端 sourceId 是否属于指定邮箱来源。 */
fun emailRemoteSourceIdBelongsToMailSource(
    context: Context,
    source: ImportedScheduleSource,
    localEventId: Long,
    remoteSourceId: String?,
): Boolean {
    // A registry source, when present, decides alone: it must equal the requested source.
    resolveImportedScheduleSource(context, localEventId)?.let { return it == source }
    val id = remoteSourceId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    // Any registered key with this source's prefix and this id counts as a match, whichever row it
    // points to.
    if (id in listRemoteSourceIdsInMailRegistry(context, source)) return true
    val expectedKey = when (source) {
        ImportedScheduleSource.GOOGLE -> "g|$id"
        ImportedScheduleSource.OUTLOOK -> "o|$id"
    }
    val wrongKey = when (source) {
        ImportedScheduleSource.GOOGLE -> "o|$id"
        ImportedScheduleSource.OUTLOOK -> "g|$id"
    }
    // When the expected key maps to a row, the id belongs only if that row is this one.
    CloudCalendarImportRegistry.getLocalEventId(context, expectedKey)?.let { return it == localEventId }
    // Otherwise the id is treated as belonging unless the other source's prefix claims it.
    // Example: for GOOGLE and id abc, a registered o|abc gives false, and no key at all gives
    // true.
    return CloudCalendarImportRegistry.getLocalEventId(context, wrongKey) == null
}

/** 清除该邮箱来源的导入状态（保留本机编辑过的映射）；不删除本地行。 */
fun clearCloudImportStateForMailSourcePreservingEdited(context: Context, source: ImportedScheduleSource) {
    val prefix = when (source) {
        ImportedScheduleSource.GOOGLE -> "g|"
        ImportedScheduleSource.OUTLOOK -> "o|"
    }
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    var registryRemoved = 0
    var registryPreserved = 0
    // Keys flagged as edited are counted and left fully intact. Every other key loses its mapping,
    // dismissal, edited flag and snapshot.
    prefs.all.keys.toList().forEach { key ->
        if (!key.startsWith(prefix)) return@forEach
        if (isCloudImportLocallyEdited(context, key)) {
            registryPreserved++
            return@forEach
        }
        CloudCalendarImportRegistry.removeMapping(context, key)
        clearCloudImportUserDismissedFromLocal(context, key)
        clearCloudImportLocallyEdited(context, key)
        clearCloudImportRemoteUpdatedSnapshot(context, key)
        registryRemoved++
    }
    // Runs after the loop, which left edited flags in place for edited keys, so
    // preserveEditedMappings can still recognise them and keep their dismissals.
    clearDismissedTimestampsWithPrefix(context, prefix, preserveEditedMappings = true)
    val remotePrefs = remoteUpdatedPrefs(context)
    val remoteEditor = remotePrefs.edit()
    var remoteRemoved = 0
    // This sweep also clears snapshots whose keys have no registry entry, which the registry loop
    // above never visits.
    remotePrefs.all.keys.toList().forEach { key ->
        if (key.startsWith(prefix) && !isCloudImportLocallyEdited(context, key)) {
            remoteEditor.remove(key)
            remoteRemoved++
        }
    }
    remoteEditor.apply()
    Timber.tag(TAG).d(
        "%s",
        "clearCloudImportStateForMailSourcePreservingEdited source=$source " +
            "registryRemoved=$registryRemoved registryKeptEdited=$registryPreserved remoteRemoved=$remoteRemoved",
    )
}

/** 清除该邮箱来源全部导入状态（映射、编辑标记、删除标记、远端快照）。 */
fun clearAllCloudImportStateForMailSource(context: Context, source: ImportedScheduleSource) {
    val prefix = when (source) {
        ImportedScheduleSource.GOOGLE -> "g|"
        ImportedScheduleSource.OUTLOOK -> "o|"
    }
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // All keys under the prefix are removed through one editor, edited or not.
    val editor = prefs.edit()
    var registryRemoved = 0
    prefs.all.keys.toList().forEach { key ->
        if (key.startsWith(prefix)) {
            editor.remove(key)
            registryRemoved++
        }
    }
    editor.apply()
    // Edited flags under the prefix are cleared in their own store.
    val editedPrefs = editedPrefs(context)
    val editedEditor = editedPrefs.edit()
    var editedRemoved = 0
    editedPrefs.all.keys.toList().forEach { key ->
        if (key.startsWith(prefix)) {
            editedEditor.remove(key)
            editedRemoved++
        }
    }
    editedEditor.apply()
    // The edited flags are already gone at this point, so preservation is turned off explicitly.
    clearDismissedTimestampsWithPrefix(context, prefix, preserveEditedMappings = false)
    val remotePrefs = remoteUpdatedPrefs(context)
    val remoteEditor = remotePrefs.edit()
    var remoteRemoved = 0
    remotePrefs.all.keys.toList().forEach { key ->
        if (key.startsWith(prefix)) {
            remoteEditor.remove(key)
            remoteRemoved++
        }
    }
    remoteEditor.apply()
    Timber.tag(TAG).d(
        "%s",
        "clearAllCloudImportStateForMailSource source=$source registry=$registryRemoved " +
            "edited=$editedRemoved remote=$remoteRemoved",
    )
}

fun clearCloudImportRegistryStateAfterMailUnbind(context: Context, localEventId: Long) {
    // Keys of either prefix that point to this row are collected first and then cleared one by one
    // in all four stores.
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val keysToClear = prefs.all.mapNotNull { (key, value) ->
        if (!key.startsWith("g|") && !key.startsWith("o|")) {
            return@mapNotNull null
        }
        if ((value as? Number)?.toLong() == localEventId) key else null
    }
    keysToClear.forEach { mappingKey ->
        CloudCalendarImportRegistry.removeMapping(context, mappingKey)
        clearCloudImportUserDismissedFromLocal(context, mappingKey)
        clearCloudImportLocallyEdited(context, mappingKey)
        clearCloudImportRemoteUpdatedSnapshot(context, mappingKey)
    }
}

private fun localCalendarEventStillExists(context: Context, eventId: Long): Boolean {
    // True only when a row with this id exists and is not flagged deleted; a null cursor counts as
    // missing.
    if (eventId <= 0L) return false
    val projection = arrayOf(CalendarContract.Events._ID)
    val selection = "${CalendarContract.Events._ID}=? AND ${CalendarContract.Events.DELETED}=0"
    val args = arrayOf(eventId.toString())
    return context.contentResolver.query(
        CalendarContract.Events.CONTENT_URI,
        projection,
        selection,
        args,
        null,
    )?.use { it.moveToFirst() } == true
}

private fun queryEventsMatchingFingerprint(
    context: Context,
    restrictToCalendarId: Long?,
    title: String,
    dtStartMillis: Long,
    dtEndMillis: Long,
    allDay: Boolean,
): List<LocalDuplicateMatch> {
    // A blank title is searched as Untitled, the same value the import writes for blank titles, so
    // imported rows can find each other.
    val safeTitle = title.ifBlank { "Untitled" }
    // Matching is exact on DTSTART, DTEND, ALL_DAY and TITLE among rows not flagged deleted. A row
    // whose DTEND is null never matches, since the SQL equality is not true for null.
    val selection = buildString {
        append("${CalendarContract.Events.DELETED}=0")
        append(" AND ${CalendarContract.Events.DTSTART}=?")
        append(" AND ${CalendarContract.Events.DTEND}=?")
        append(" AND ${CalendarContract.Events.ALL_DAY}=?")
        append(" AND ${CalendarContract.Events.TITLE}=?")
        // A null calendar id searches every calendar; otherwise the calendar id is added as the
        // last bound argument.
        if (restrictToCalendarId != null) {
            append(" AND ${CalendarContract.Events.CALENDAR_ID}=?")
        }
    }
    val args = mutableListOf(
        dtStartMillis.toString(),
        dtEndMillis.toString(),
        if (allDay) "1" else "0",
        safeTitle,
    )
    if (restrictToCalendarId != null) {
        args.add(restrictToCalendarId.toString())
    }
    val projection = arrayOf(
        CalendarContract.Events._ID,
        CalendarContract.Events.CALENDAR_ID,
    )
    val out = mutableListOf<LocalDuplicateMatch>()
    context.contentResolver.query(
        CalendarContract.Events.CONTENT_URI,
        projection,
        selection,
        args.toTypedArray(),
        null,
    )?.use { cursor ->
        val idCol = cursor.getColumnIndexOrThrow(CalendarContract.Events._ID)
        val calendarCol = cursor.getColumnIndexOrThrow(CalendarContract.Events.CALENDAR_ID)
        while (cursor.moveToNext()) {
            out.add(
                LocalDuplicateMatch(
                    eventId = cursor.getLong(idCol),
                    calendarId = cursor.getLong(calendarCol),
                ),
            )
        }
    }
    return out
}

/** 日历是否可见（visible=1）。 */
private fun isCalendarVisible(context: Context, calendarId: Long): Boolean {
    // A missing calendar row or a null cursor counts as not visible.
    val projection = arrayOf(CalendarContract.Calendars.VISIBLE)
    context.contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        projection,
        "${CalendarContract.Calendars._ID}=?",
        arrayOf(calendarId.toString()),
        null,
    )?.use { c ->
        return c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(CalendarContract.Calendars.VISIBLE)) == 1
    }
    return false
}

/** 未绑定 mapping 时一律允许；已绑定时仅当绑定的就是当前 mapping 才允许。 */
private fun canAttachMappingToLocalEvent(
    context: Context,
    localEventId: Long,
    mappingKey: String,
): Boolean {
    // Example: a row bound to g|a may take g|a again, but not o|b; a row with no binding may take
    // any key.
    val boundMappingKey = getCloudImportMappingKeyForLocalEventId(context, localEventId)
    return boundMappingKey == null || boundMappingKey == mappingKey
}

/** 日历账户类型是否为 Google 或 Outlook 类邮箱厂商同步日历。 */
private fun isMailProviderSyncCalendar(context: Context, calendarId: Long): Boolean {
    // One query per call; a missing calendar or a null cursor gives false, and the account type is
    // trimmed before matching com.google exactly or an Outlook-style type.
    val type = context.contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        arrayOf(CalendarContract.Calendars.ACCOUNT_TYPE),
        "${CalendarContract.Calendars._ID}=?",
        arrayOf(calendarId.toString()),
        null,
    )?.use { c ->
        if (!c.moveToFirst()) null
        else c.getString(0)?.trim().orEmpty()
    } ?: return false
    return type == "com.google" || isOutlookMailCalendarAccountType(type)
}

/**
 * @return true when [eventId] is a provider-owned mirror; incremental delete must never remove it.
 */
fun isNativeMailProviderSyncEvent(context: Context, eventId: Long): Boolean {
    // A missing row or one flagged deleted gives false, because its window cannot be loaded.
    if (eventId <= 0L) return false
    val window = loadLocalEventWindow(context, eventId) ?: return false
    return isMailProviderSyncCalendar(context, window.calendarId)
}

/**
 * 先在导入日历、再在其它可见的非厂商日历中找可关联的同指纹日程，避免重复插入。
 */
private fun pickDuplicateForCloudImport(
    context: Context,
    importCalendarId: Long,
    mappingKey: String,
    title: String,
    dtStartMillis: Long,
    dtEndMillis: Long,
    allDay: Boolean,
): LocalDuplicateMatch? {
    // The import calendar is searched first, without checks for visibility or provider type; only
    // rows not bound to another key are accepted.
    val preferred =
        queryEventsMatchingFingerprint(context, importCalendarId, title, dtStartMillis, dtEndMillis, allDay)
            .firstOrNull { match -> canAttachMappingToLocalEvent(context, match.eventId, mappingKey) }
    if (preferred != null) return preferred
    // The fallback searches all calendars but accepts only visible, non-provider calendars and
    // rows that are free or already bound to this key.
    return queryEventsMatchingFingerprint(context, null, title, dtStartMillis, dtEndMillis, allDay)
        .firstOrNull { match ->
            isCalendarVisible(context, match.calendarId) &&
                !isMailProviderSyncCalendar(context, match.calendarId) &&
                canAttachMappingToLocalEvent(context, match.eventId, mappingKey)
        }
}

/** 指纹查重：先查 [preferCalendarIds]，再查云端导入日历，最后其它可见的非厂商日历。 */
fun findExistingCalendarEventIdForFingerprint(
    context: Context,
    title: String,
    dtStartMillis: Long,
    dtEndMillis: Long,
    allDay: Boolean,
    vararg preferCalendarIds: Long,
): Long? {
    // Preferred ids are searched in the given order, skipping non-positive ids, repeats and
    // provider calendars; the first fingerprint match returns.
    val safeTitle = title.ifBlank { "Untitled" }
    val checked = LinkedHashSet<Long>()
    for (cid in preferCalendarIds) {
        if (cid <= 0L || !checked.add(cid)) continue
        if (isMailProviderSyncCalendar(context, cid)) continue
        queryEventsMatchingFingerprint(context, cid, safeTitle, dtStartMillis, dtEndMillis, allDay)
            .firstOrNull()
            ?.let { return it.eventId }
    }
    // The import calendar is searched next unless it was already among the preferred ids. Unlike
    // pickDuplicateForCloudImport, rows already bound to a mapping are not excluded anywhere here.
    getBestWritableCalendarIdForCloudImport(context)?.let { importCalendarId ->
        if (checked.add(importCalendarId)) {
            queryEventsMatchingFingerprint(context, importCalendarId, safeTitle, dtStartMillis, dtEndMillis, allDay)
                .firstOrNull()
                ?.let { return it.eventId }
        }
    }
    queryEventsMatchingFingerprint(context, null, safeTitle, dtStartMillis, dtEndMillis, allDay)
        .firstOrNull { match ->
            isCalendarVisible(context, match.calendarId) &&
                !isMailProviderSyncCalendar(context, match.calendarId)
        }
        ?.let { return it.eventId }
    return null
}

/** 可见的 Gmail / Outlook 类 Android 日历 id（account_type=com.google 或 Outlook 类）。 */
fun visibleMailProviderCalendarIds(context: Context): Set<Long> {
    // Only visible calendars are read; their account types are matched with the same Google and
    // Outlook-style tests as isMailProviderSyncCalendar.
    val out = LinkedHashSet<Long>()
    context.contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.VISIBLE),
        "${CalendarContract.Calendars.VISIBLE}=1",
        null,
        null,
    )?.use { c ->
        val idCol = c.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
        val typeCol = c.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_TYPE)
        while (c.moveToNext()) {
            val type = c.getString(typeCol)?.trim().orEmpty()
            if (type == "com.google" || isOutlookMailCalendarAccountType(type)) {
                out.add(c.getLong(idCol))
            }
        }
    }
    return out
}

/** 所有 Gmail / Outlook 类 Android 日历 id（含不可见日历）。 */
fun mailProviderCalendarIdsForUnbindPurge(context: Context): Set<Long> {
    // Same matching as visibleMailProviderCalendarIds but with no visibility filter, so hidden
    // provider calendars are included.
    val out = LinkedHashSet<Long>()
    context.contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_TYPE),
        null,
        null,
        null,
    )?.use { c ->
        val idCol = c.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
        val typeCol = c.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_TYPE)
        while (c.moveToNext()) {
            val type = c.getString(typeCol)?.trim().orEmpty()
            if (type == "com.google" || isOutlookMailCalendarAccountType(type)) {
                out.add(c.getLong(idCol))
            }
        }
    }
    return out
}

/** 解绑指纹展开时扫描的日历（本机可写日历）。 */
fun calendarIdsForMailUnbindFingerprintExpand(context: Context): Set<Long> =
    writableCalendarIdsForMailUnbindScan(context)

/**
 * Searches provider calendars of the matching account type, by default the visible ones, for the
 * first fingerprint row that has no registry binding. Passed ids are checked again, so
 * non-provider ids are ignored.
 */
fun findMailProviderMirrorForFingerprint(
    context: Context,
    source: ImportedScheduleSource,
    title: String,
    dtStartMillis: Long,
    dtEndMillis: Long,
    allDay: Boolean,
    calendarIds: Set<Long>? = null,
): Long? {
    val safeTitle = title.ifBlank { "Untitled" }
    val targetCalendarIds = calendarIds ?: visibleMailProviderCalendarIds(context)
    for (calendarId in targetCalendarIds) {
        if (!isMailProviderSyncCalendar(context, calendarId)) continue
        val accountType = calendarAccountType(context, calendarId) ?: continue
        val sourceMatches = when (source) {
            ImportedScheduleSource.GOOGLE -> accountType == "com.google"
            ImportedScheduleSource.OUTLOOK -> isOutlookMailCalendarAccountType(accountType)
        }
        if (!sourceMatches) continue
        queryEventsMatchingFingerprint(context, calendarId, safeTitle, dtStartMillis, dtEndMillis, allDay)
            .firstOrNull { match ->
                getCloudImportMappingKeyForLocalEventId(context, match.eventId) == null
            }
            ?.let { return it.eventId }
    }
    return null
}

/** 收集该邮箱厂商日历中与导入行同 _sync_id 或同指纹、且未登记映射的镜像行。 */
@Deprecated("Unbind purge preserves native provider mirrors")
fun collectMailProviderMirrorIdsForMailUnbind(
    context: Context,
    source: ImportedScheduleSource,
    seedIds: Collection<Long> = emptyList(),
): List<Long> {
    // Gathers unmapped provider rows for the source in two passes, by _SYNC_ID equal to a
    // registered remote id and by fingerprint of seeds and mapped rows, then keeps only rows that
    // still exist.
    val out = LinkedHashSet<Long>()
    val mirrorCalendarIds = mailProviderCalendarIdsForUnbindPurge(context)
    if (mirrorCalendarIds.isEmpty()) return emptyList()
    val eventProjection = arrayOf(
        CalendarContract.Events._ID,
        CalendarContract.Events.CALENDAR_ID,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND,
        CalendarContract.Events.ALL_DAY,
    )
    val fingerprints = mutableSetOf<FingerprintSeed>()

    // Reads a fingerprint by event URI with no DELETED filter, so a row flagged deleted still
    // contributes its fingerprint.
    fun addFingerprintFromEventId(eventId: Long) {
        if (eventId <= 0L) return
        val eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        context.contentResolver.query(eventUri, eventProjection, null, null, null)?.use { c ->
            if (!c.moveToFirst()) return@use
            val title = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events.TITLE)).orEmpty()
            val start = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTSTART))
            val endCol = c.getColumnIndex(CalendarContract.Events.DTEND)
            val end = if (endCol >= 0 && !c.isNull(endCol)) c.getLong(endCol) else start
            val allDay = c.getInt(c.getColumnIndexOrThrow(CalendarContract.Events.ALL_DAY)) == 1
            val calId = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.CALENDAR_ID))
            fingerprints.add(
                FingerprintSeed(
                    title = title,
                    startMs = start,
                    endMs = end,
                    allDay = allDay,
                    calendarId = calId,
                ),
            )
        }
    }

    for (eventId in seedIds) addFingerprintFromEventId(eventId)
    // For each registered remote id, the mapped row's fingerprint is queued and every provider row
    // of the matching account type with that _SYNC_ID is collected unless it is bound itself.
    for (remoteId in listRemoteSourceIdsInMailRegistry(context, source)) {
        val mappingKey = when (source) {
            ImportedScheduleSource.GOOGLE -> "g|$remoteId"
            ImportedScheduleSource.OUTLOOK -> "o|$remoteId"
        }
        CloudCalendarImportRegistry.getLocalEventId(context, mappingKey)?.let(::addFingerprintFromEventId)
        for (calendarId in mirrorCalendarIds) {
            if (!isMailProviderSyncCalendar(context, calendarId)) continue
            val accountType = calendarAccountType(context, calendarId) ?: continue
            val sourceMatches = when (source) {
                ImportedScheduleSource.GOOGLE -> accountType == "com.google"
                ImportedScheduleSource.OUTLOOK -> isOutlookMailCalendarAccountType(accountType)
            }
            if (!sourceMatches) continue
            context.contentResolver.query(
                CalendarContract.Events.CONTENT_URI,
                arrayOf(CalendarContract.Events._ID),
                "${CalendarContract.Events.CALENDAR_ID}=? AND ${CalendarContract.Events._SYNC_ID}=? AND ${CalendarContract.Events.DELETED}=0",
                arrayOf(calendarId.toString(), remoteId),
                null,
            )?.use { c ->
                val eidCol = c.getColumnIndexOrThrow(CalendarContract.Events._ID)
                while (c.moveToNext()) {
                    val eventId = c.getLong(eidCol)
                    if (eventId <= 0L) continue
                    if (getCloudImportMappingKeyForLocalEventId(context, eventId) != null) continue
                    out.add(eventId)
                }
            }
        }
    }

    // The fingerprint pass runs after all fingerprints were gathered, and again skips rows that
    // have a registry binding.
    for (seed in fingerprints) {
        for (calendarId in mirrorCalendarIds) {
            if (!isMailProviderSyncCalendar(context, calendarId)) continue
            val accountType = calendarAccountType(context, calendarId) ?: continue
            val sourceMatches = when (source) {
                ImportedScheduleSource.GOOGLE -> accountType == "com.google"
                ImportedScheduleSource.OUTLOOK -> isOutlookMailCalendarAccountType(accountType)
            }
            if (!sourceMatches) continue
            for (peer in queryEventsMatchingFingerprint(
                context,
                calendarId,
                seed.title,
                seed.startMs,
                seed.endMs,
                seed.allDay,
            )) {
                if (getCloudImportMappingKeyForLocalEventId(context, peer.eventId) != null) continue
                out.add(peer.eventId)
            }
        }
    }
    return out.filter { localCalendarEventStillExists(context, it) }
}

fun shouldSkipImportInsertDueToProviderMirror(
    context: Context,
    mappingKey: String,
    title: String,
    dtStartMillis: Long,
    dtEndMillis: Long,
    allDay: Boolean,
): Boolean {
    // A key that already has a registry entry is never skipped, since the caller updates that row
    // instead of inserting one.
    if (CloudCalendarImportRegistry.getLocalEventId(context, mappingKey) != null) return false
    val source = when {
        mappingKey.startsWith("g|") -> ImportedScheduleSource.GOOGLE
        mappingKey.startsWith("o|") -> ImportedScheduleSource.OUTLOOK
        else -> return false
    }
    // The default search uses only visible provider calendars of the key's source; an unmatched
    // prefix returned false above.
    val mirrorId = findMailProviderMirrorForFingerprint(context, source, title, dtStartMillis, dtEndMillis, allDay)
    if (mirrorId != null) {
        Timber.tag(TAG).d("skip import insert: provider mirror exists key=$mappingKey eventId=$mirrorId")
        return true
    }
    return false
}

/**
 * 厂商同步日历中后到的原生镜像（同 _sync_id 或同指纹）出现后，删除未编辑的本机导入副本并清映射。
 * @return 被删除的本机导入事件 id
 */
fun reconcileLateMailProviderMirrors(context: Context, source: ImportedScheduleSource): List<Long> {
    // Only registry entries with this source's prefix are examined, and edited rows are never
    // deleted.
    val prefix = when (source) {
        ImportedScheduleSource.GOOGLE -> "g|"
        ImportedScheduleSource.OUTLOOK -> "o|"
    }
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val removed = ArrayList<Long>()
    // The entries are copied to a list first, because removeMapping may change the store while the
    // loop runs.
    for ((key, value) in prefs.all.toList()) {
        if (!key.startsWith(prefix)) continue
        val localId = (value as? Number)?.toLong() ?: continue
        if (localId <= 0L) continue
        // Rows are skipped when edited by flag or by marker URI, or when the registered row itself
        // sits on a provider calendar.
        if (isCloudImportLocallyEdited(context, key)) continue
        if (isRemoteThirdPartyEventEditedLocally(context, localId)) continue
        if (isNativeMailProviderSyncEvent(context, localId)) continue
        // A mapping whose row is gone is dropped without a dismissal mark, unlike the pre-fetch
        // cleanup.
        if (!localCalendarEventStillExists(context, localId)) {
            CloudCalendarImportRegistry.removeMapping(context, key)
            continue
        }
        val remoteId = key.removePrefix(prefix).trim()
        val bySyncId = if (remoteId.isNotEmpty()) findMailProviderEventIdBySyncId(context, source, remoteId) else null
        val deleteContext = loadLocalEventDeleteContext(context, localId)
        val byFingerprint = deleteContext?.let {
            findMailProviderMirrorForFingerprint(context, source, it.title, it.dtStart, it.dtEnd, it.allDay)
        }
        // A _SYNC_ID match is preferred over a fingerprint match; with neither, the copy stays.
        val peerId = bySyncId ?: byFingerprint ?: continue
        // The copy is deleted only when the peer is a different row and the delete succeeds; on
        // failure the mapping stays, so the next call tries again.
        if (peerId != localId && forceDeleteLocalCalendarEvent(context, localId)) {
            CloudCalendarImportRegistry.removeMapping(context, key)
            removed.add(localId)
            Timber.tag(TAG).d(
                "%s",
                "late provider mirror: removed import copy eventId=$localId peer=$peerId key=$key",
            )
        }
    }
    if (removed.isNotEmpty()) {
        Timber.tag(TAG).d("reconcileLateMailProviderMirrors source=$source removed=${removed.size}")
    }
    return removed
}

/** 在该邮箱来源的厂商日历中按 _sync_id 查找原生事件。 */
fun findMailProviderEventIdBySyncId(
    context: Context,
    source: ImportedScheduleSource,
    syncId: String,
): Long? {
    // A blank sync id returns null. Otherwise all provider calendars, hidden ones included, are
    // searched in turn, and the first positive id found returns.
    val id = syncId.trim()
    if (id.isEmpty()) return null
    val projection = arrayOf(CalendarContract.Events._ID)
    for (calendarId in mailProviderCalendarIdsForUnbindPurge(context)) {
        if (!isMailProviderSyncCalendar(context, calendarId)) continue
        val accountType = calendarAccountType(context, calendarId) ?: continue
        val sourceMatches = when (source) {
            ImportedScheduleSource.GOOGLE -> accountType == "com.google"
            ImportedScheduleSource.OUTLOOK -> isOutlookMailCalendarAccountType(accountType)
        }
        if (!sourceMatches) continue
        val found = context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            projection,
            "${CalendarContract.Events.CALENDAR_ID}=? AND ${CalendarContract.Events._SYNC_ID}=? AND ${CalendarContract.Events.DELETED}=0",
            arrayOf(calendarId.toString(), id),
            null,
        )?.use { c ->
            if (!c.moveToFirst()) return@use null
            c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events._ID)).takeIf { it > 0L }
        }
        if (found != null) return found
    }
    return null
}

/** 由厂商日历行的账户类型与 _sync_id 得出 schedule source（类型, id）；App 自身来源的行返回 null。 */
fun mailProviderSourcePairFromSnapshot(
    calendarAccountType: String?,
    syncId: String?,
    gmailBound: Boolean,
    outlookBound: Boolean,
    isRennorioAppOriginated: Boolean = false,
): Pair<String, String>? {
    // Example: account type com.google, sync id abc and gmailBound true give GOOGLE to google:abc;
    // the same row with gmailBound false, or any app-originated row, gives null.
    if (isRennorioAppOriginated) return null
    val sid = syncId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val accountType = calendarAccountType?.trim().orEmpty()
    return when {
        gmailBound && accountType == "com.google" -> "GOOGLE" to "google:$sid"
        outlookBound && isOutlookMailCalendarAccountType(accountType) -> "OUTLOOK" to "outlook:$sid"
        else -> null
    }
}

/** 为厂商镜像行查找对应的本机邮箱导入行：先导入日历同指纹，再 _sync_id 映射，最后其它可见日历同指纹。 */
fun findMailImportPeerForProviderMirror(
    context: Context,
    eventId: Long,
    title: String,
    dtStartMillis: Long,
    dtEndMillis: Long,
    allDay: Boolean,
    syncId: String?,
): Long? {
    // Step one searches the import calendar for a fingerprint row other than this one that
    // resolves to a schedule source pair, meaning it carries a g| or o| mapping.
    val safeTitle = title.ifBlank { "Untitled" }
    getBestWritableCalendarIdForCloudImport(context)?.let { importCalendarId ->
        queryEventsMatchingFingerprint(context, importCalendarId, safeTitle, dtStartMillis, dtEndMillis, allDay)
            .firstOrNull { match ->
                match.eventId != eventId &&
                    cloudImportScheduleSourcePairForLocalEvent(context, match.eventId) != null
            }
            ?.let { return it.eventId }
    }
    // Step two tries g| then o| plus the sync id in the registry, accepting only a different row
    // that still exists.
    val sid = syncId?.trim()?.takeIf { it.isNotEmpty() }
    if (sid != null) {
        for (prefix in listOf("g|", "o|")) {
            val localId = CloudCalendarImportRegistry.getLocalEventId(context, prefix + sid)
            if (localId != null && localId != eventId && localCalendarEventStillExists(context, localId)) {
                return localId
            }
        }
    }
    // Step three searches all visible calendars for a fingerprint row other than this one that has
    // a mapping; null when none matches.
    return queryEventsMatchingFingerprint(context, null, safeTitle, dtStartMillis, dtEndMillis, allDay)
        .firstOrNull { match ->
            match.eventId != eventId &&
                isCalendarVisible(context, match.calendarId) &&
                cloudImportScheduleSourcePairForLocalEvent(context, match.eventId) != null
        }
        ?.eventId
}

/** 同指纹厂商镜像行上的最早提醒分钟数（排除 [excludeEventId]）。 */
fun findMailProviderMirrorReminderMinutes(
    context: Context,
    excludeEventId: Long,
    title: String,
    dtStartMillis: Long,
    dtEndMillis: Long,
    allDay: Boolean,
): Int? {
    // The first provider fingerprint row, other than the excluded one, that has any reminder
    // returns its smallest minutes; the order in which matching rows arrive is not set by the
    // query.
    for (match in queryEventsMatchingFingerprint(
        context,
        null,
        title.ifBlank { "Untitled" },
        dtStartMillis,
        dtEndMillis,
        allDay,
    )) {
        if (match.eventId == excludeEventId) continue
        if (!isMailProviderSyncCalendar(context, match.calendarId)) continue
        readReminderMinutesBeforeStart(context, match.eventId)?.let { return it }
    }
    return null
}

/**
 * A blank account type is returned as null, the same as a missing calendar.
 */
private fun calendarAccountType(context: Context, calendarId: Long): String? =
    context.contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        arrayOf(CalendarContract.Calendars.ACCOUNT_TYPE),
        "${CalendarContract.Calendars._ID}=?",
        arrayOf(calendarId.toString()),
        null,
    )?.use { c ->
        if (!c.moveToFirst()) null
        else c.getString(0)?.trim()?.takeIf { it.isNotEmpty() }
    }

/**
 * Reminders are sorted ascending, so the first row holds the smallest minutes; an empty result or
 * any exception gives null.
 */
private fun readReminderMinutesBeforeStart(context: Context, eventId: Long): Int? =
    runCatching {
        context.contentResolver.query(
            CalendarContract.Reminders.CONTENT_URI,
            arrayOf(CalendarContract.Reminders.MINUTES),
            "${CalendarContract.Reminders.EVENT_ID}=?",
            arrayOf(eventId.toString()),
            "${CalendarContract.Reminders.MINUTES} ASC",
        )?.use { c ->
            if (!c.moveToFirst()) return@runCatching null
            val idx = c.getColumnIndex(CalendarContract.Reminders.MINUTES)
            if (idx < 0) null else c.getInt(idx)
        }
    }.getOrNull()

/** 有提醒则重建为单条 method=ALERT；无提醒则清空。 */
fun replaceEventReminderForImport(context: Context, eventId: Long, reminderMinutes: Int?) {
    // All reminders of the event are deleted first, so a null value leaves none. HAS_ALARM is not
    // changed here; the callers set it in the event values.
    runCatching {
        context.contentResolver.delete(
            CalendarContract.Reminders.CONTENT_URI,
            "${CalendarContract.Reminders.EVENT_ID}=?",
            arrayOf(eventId.toString()),
        )
        if (reminderMinutes == null) return@runCatching
        val values = ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, eventId)
            put(CalendarContract.Reminders.MINUTES, reminderMinutes)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        }
        // Failures are logged and not rethrown, so a reminder problem never fails the import that
        // called this.
        context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, values)
    }.onFailure { t ->
        Timber.tag(TAG).w(t, "%s", "replaceEventReminderForImport failed eventId=$eventId minutes=$reminderMinutes")
    }
}

/**
 * 拉取前删除导入日历中与本轮范围相交、未在本机编辑的旧导入行；
 * 用户已删除的导入保留映射，本机已无事件的映射标记删除并清除。
 */
fun removeStaleCloudImportsInRangeBeforeFetch(
    context: Context,
    importCalendarId: Long,
    rangeStart: LocalDate,
    rangeEnd: LocalDate,
): Int {
    // Expired dismissals are pruned first, so a stale mark cannot keep a mapping out of this
    // cleanup.
    pruneExpiredCloudImportDismissals(context)
    // Nothing is deleted or cleared when the import calendar is not writable.
    if (!verifyCalendarWritable(context, importCalendarId)) {
        Timber.tag(TAG).w("导入日历不可写，跳过拉取前清理")
        return 0
    }
    val zone = ZoneId.systemDefault()
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    var deleted = 0
    for ((key, value) in prefs.all) {
        if (!key.startsWith("g|") && !key.startsWith("o|")) {
            continue
        }
        // Edited keys are kept with their rows, so the pull cannot overwrite a user's change.
        if (isCloudImportLocallyEdited(context, key)) continue
        // 用户已删除的导入保留映射，不在此清理
        if (isCloudImportUserDismissedFromLocal(context, key)) {
            Timber.tag(TAG).d("拉取前清理：保留用户已删除的导入 key=$key")
            continue
        }
        val localId = (value as? Number)?.toLong() ?: continue
        if (localId <= 0L) continue
        // A mapping whose row is gone is taken as a user or system delete: it is marked dismissed
        // and dropped, so the next upsert skips it.
        val eventWindow = loadLocalEventWindow(context, localId)
        if (eventWindow == null) {
            markCloudImportUserDismissedFromLocal(context, key)
            CloudCalendarImportRegistry.removeMapping(context, key)
            clearCloudImportLocallyEdited(context, key)
            Timber.tag(TAG).d("拉取前清理：清除失效映射 key=$key（用户或系统已删本机行，标记不再自动写回）")
            continue
        }
        // Only rows on the import calendar that overlap the pull range are deleted; rows elsewhere
        // keep their mapping.
        if (eventWindow.calendarId != importCalendarId) continue
        if (!localEventIntersectsImportRange(
                eventWindow.dtStart,
                eventWindow.dtEnd,
                eventWindow.allDay,
                rangeStart,
                rangeEnd,
                zone,
            )
        ) {
            continue
        }
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, localId)
        // Delete errors are logged and counted as zero rows; the mapping, edited flag and snapshot
        // are cleared after the attempt either way, and only rows actually deleted are counted.
        val rows = try {
            context.contentResolver.delete(uri, null, null)
        } catch (e: Exception) {
            Timber.tag(TAG).e("拉取前删除旧导入失败 localId=$localId key=$key ${e.message}")
            0
        }
        CloudCalendarImportRegistry.removeMapping(context, key)
        clearCloudImportLocallyEdited(context, key)
        clearCloudImportRemoteUpdatedSnapshot(context, key)
        if (rows > 0) {
            deleted++
            Timber.tag(TAG).d("🗑️ 拉取前移除未编辑的旧导入 key=$key localId=$localId")
        }
    }
    // Observers of Events and Instances are notified once, and only when at least one row was
    // deleted.
    if (deleted > 0) {
        context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
        context.contentResolver.notifyChange(CalendarContract.Instances.CONTENT_URI, null)
    }
    return deleted
}

private fun loadLocalEventDeleteContext(context: Context, eventId: Long): LocalEventDeleteContext? {
    val projection = arrayOf(
        CalendarContract.Events.CALENDAR_ID,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND,
        CalendarContract.Events.ALL_DAY,
        CalendarContract.Events.DELETED,
        CalendarContract.Events._SYNC_ID,
    )
    return context.contentResolver.query(
        CalendarContract.Events.CONTENT_URI,
        projection,
        "${CalendarContract.Events._ID}=?",
        arrayOf(eventId.toString()),
        null,
    )?.use { c ->
        if (!c.moveToFirst()) return@use null
        // A row flagged deleted gives null, so callers treat it the same as a missing row.
        if (c.getInt(c.getColumnIndexOrThrow(CalendarContract.Events.DELETED)) != 0) return@use null
        val syncIdCol = c.getColumnIndex(CalendarContract.Events._SYNC_ID)
        // A missing sync-id column or a blank value gives null.
        val syncId = if (syncIdCol < 0) null else c.getString(syncIdCol)?.trim()?.takeIf { it.isNotEmpty() }
        LocalEventDeleteContext(
            calendarId = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.CALENDAR_ID)),
            title = c.getString(c.getColumnIndexOrThrow(CalendarContract.Events.TITLE)).orEmpty(),
            dtStart = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTSTART)),
            dtEnd = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTEND)),
            allDay = c.getInt(c.getColumnIndexOrThrow(CalendarContract.Events.ALL_DAY)) == 1,
            syncId = syncId,
        )
    }
}

private fun loadLocalEventWindow(context: Context, eventId: Long): LocalEventWindow? {
    val projection = arrayOf(
        CalendarContract.Events.CALENDAR_ID,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND,
        CalendarContract.Events.ALL_DAY,
        CalendarContract.Events.DELETED,
    )
    return context.contentResolver.query(
        CalendarContract.Events.CONTENT_URI,
        projection,
        "${CalendarContract.Events._ID}=?",
        arrayOf(eventId.toString()),
        null,
    )?.use { c ->
        if (!c.moveToFirst()) return@use null
        // Same deleted-row rule as the delete context; callers use null here as the sign that the
        // local row is gone.
        if (c.getInt(c.getColumnIndexOrThrow(CalendarContract.Events.DELETED)) != 0) return@use null
        LocalEventWindow(
            calendarId = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.CALENDAR_ID)),
            dtStart = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTSTART)),
            dtEnd = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTEND)),
            allDay = c.getInt(c.getColumnIndexOrThrow(CalendarContract.Events.ALL_DAY)) == 1,
        )
    }
}

/** 判断本地事件与云端拉取范围 [rangeStart, rangeEnd]（含两端）是否有交集。 */
private fun localEventIntersectsImportRange(
    dtStart: Long,
    dtEnd: Long,
    allDay: Boolean,
    rangeStart: LocalDate,
    rangeEnd: LocalDate,
    zone: ZoneId,
): Boolean {
    val eventStartDate: LocalDate
    val eventEndInclusive: LocalDate
    // All-day times are read as UTC dates with an exclusive end. Example: start at midnight UTC of
    // day D and end at midnight of D+1 covers only D; a zero-length all-day event has an inclusive
    // end of D-1, which maxOf lifts to D.
    if (allDay) {
        eventStartDate = Instant.ofEpochMilli(dtStart).atZone(ZoneOffset.UTC).toLocalDate()
        val endExclusive = Instant.ofEpochMilli(dtEnd).atZone(ZoneOffset.UTC).toLocalDate()
        eventEndInclusive = endExclusive.minusDays(1).let { maxOf(it, eventStartDate) }
    } else {
        val startDate = Instant.ofEpochMilli(dtStart).atZone(zone).toLocalDate()
        // For timed events the last instant is end minus 1 ms, so an event from 23:00 to midnight
        // covers only its first day; minOf and maxOf handle an end before the start.
        val lastMs = maxOf(dtStart, dtEnd - 1L)
        val lastDate = Instant.ofEpochMilli(lastMs).atZone(zone).toLocalDate()
        eventStartDate = minOf(startDate, lastDate)
        eventEndInclusive = maxOf(startDate, lastDate)
    }
    // The event overlaps unless it ends before rangeStart or starts after rangeEnd; both ends of
    // the range are inclusive.
    return !(eventEndInclusive.isBefore(rangeStart) || eventStartDate.isAfter(rangeEnd))
}

/**
 * 对照云端拉取结果，删除「同前缀、本地已有、但云端不再返回」的导入行。
 * @param keyPrefix "g|" 或 "o|"
 * @param remoteIdsReturned 本轮云端返回的远端 id（不含前缀）
 */
fun deleteLocalImportsMissingOnServer(
    context: Context,
    keyPrefix: String,
    importCalendarId: Long,
    rangeStart: LocalDate,
    rangeEnd: LocalDate,
    remoteIdsReturned: Set<String>,
): Int {
    // Nothing is deleted when the import calendar is not writable. Unlike the pre-fetch cleanup,
    // expired dismissals are not pruned here.
    if (!verifyCalendarWritable(context, importCalendarId)) {
        Timber.tag(TAG).w("导入日历不可写，跳过删除缺失的云端日程 keyPrefix=$keyPrefix")
        return 0
    }
    val zone = ZoneId.systemDefault()
    val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    var deleted = 0
    for ((key, value) in prefs.all) {
        if (!key.startsWith(keyPrefix)) continue
        // Edited keys and keys returned in this pull are left alone; the remote id is compared
        // without trimming.
        if (isCloudImportLocallyEdited(context, key)) continue
        val remoteId = key.removePrefix(keyPrefix)
        if (remoteId.isEmpty()) continue
        if (remoteId in remoteIdsReturned) continue
        val localId = (value as? Number)?.toLong() ?: continue
        if (localId <= 0L) continue
        val eventWindow = loadLocalEventWindow(context, localId)
        // A mapping whose row is gone is dropped without a dismissal mark.
        if (eventWindow == null) {
            CloudCalendarImportRegistry.removeMapping(context, key)
            Timber.tag(TAG).d("清除失效映射（本地已无事件）key=$key")
            continue
        }
        // The same calendar and range guards as the pre-fetch cleanup limit deletion to rows this
        // pull could have returned.
        if (eventWindow.calendarId != importCalendarId) continue
        if (!localEventIntersectsImportRange(
                eventWindow.dtStart,
                eventWindow.dtEnd,
                eventWindow.allDay,
                rangeStart,
                rangeEnd,
                zone,
            )
        ) {
            continue
        }
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, localId)
        // Delete errors count as zero rows; the mapping is removed after the attempt either way.
        val rows = try {
            context.contentResolver.delete(uri, null, null)
        } catch (e: Exception) {
            Timber.tag(TAG).e("删除本地导入日程失败 localId=$localId key=$key ${e.message}")
            0
        }
        CloudCalendarImportRegistry.removeMapping(context, key)
        // 云端已删除：不写删除标记，清除残留标记与快照
        clearCloudImportUserDismissedFromLocal(context, key)
        clearCloudImportRemoteUpdatedSnapshot(context, key)
        if (rows > 0) {
            deleted++
            Timber.tag(TAG).d("🗑️ 云端已删除，已移除本地导入 key=$key localId=$localId")
        }
    }
    if (deleted > 0) {
        context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
        context.contentResolver.notifyChange(CalendarContract.Instances.CONTENT_URI, null)
    }
    return deleted
}

/**
 * 将云端拉取的事件写入本机日历：已有映射则更新，命中可关联的同指纹日程则关联并更新，否则插入。
 * @param remoteUpdatedIso 本轮拉取实体的远端 `updated`（成功后写入快照，供删除标记判断远端是否变更）。
 */
fun upsertImportedCalendarEvent(
    context: Context,
    calendarId: Long,
    mappingKey: String,
    title: String,
    description: String,
    dtStartMillis: Long,
    dtEndMillis: Long,
    allDay: Boolean,
    remoteUpdatedIso: String? = null,
    reminderMinutesBeforeStart: Int? = null,
): Boolean {
    // Expired dismissals are pruned before the writability check and the dismissal decision.
    pruneExpiredCloudImportDismissals(context)
    if (!verifyCalendarWritable(context, calendarId)) {
        Timber.tag(TAG).e("Calendar $calendarId not writable, skip import $mappingKey")
        return false
    }
    // A dismissal is honoured unless the remote updated value differs from the stored snapshot, in
    // which case it was just cleared.
    val decision = resolveCloudImportDismissDecision(context, mappingKey, remoteUpdatedIso)
    if (decision == CloudImportDismissDecision.SkipDismissed) {
        Timber.tag(TAG).d("跳过导入：用户曾在系统日历删除本机副本且远端未变更 key=$mappingKey")
        return false
    }
    // True only when this call lifted a dismissal; it decides whether a vanished mapped row may be
    // inserted again.
    val suppressedByDismissal = decision == CloudImportDismissDecision.AllowAfterRemoteChange
    // The values set DELETED=0, a confirmed status and busy availability, so an update also
    // revives a row that had been flagged deleted.
    val values = ContentValues().apply {
        put(CalendarContract.Events.CALENDAR_ID, calendarId)
        put(CalendarContract.Events.TITLE, title.ifBlank { "Untitled" })
        put(CalendarContract.Events.DESCRIPTION, description)
        put(CalendarContract.Events.DTSTART, dtStartMillis)
        put(CalendarContract.Events.DTEND, dtEndMillis)
        put(CalendarContract.Events.DELETED, 0)
        put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
        put(
            CalendarContract.Events.HAS_ALARM,
            if (reminderMinutesBeforeStart != null) 1 else 0,
        )
        put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT)
        put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
        // customAppUri 写入 Rennorio 远端标记，见 [rennorioRemoteMarkerUriForImportKey]。
        rennorioRemoteMarkerUriForImportKey(mappingKey)?.let { marker ->
            put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.packageName)
            put(CalendarContract.Events.CUSTOM_APP_URI, marker)
        }
        // All-day events are stored in UTC, which matches the UTC date reading in
        // localEventIntersectsImportRange; timed events use the device's default zone.
        if (allDay) {
            put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
            put(CalendarContract.Events.ALL_DAY, 1)
        } else {
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            put(CalendarContract.Events.ALL_DAY, 0)
        }
    }
    return try {
        var existingId = CloudCalendarImportRegistry.getLocalEventId(context, mappingKey)
        // A mapped row that is gone loses its mapping. Unless a remote change just lifted a
        // dismissal, this counts as a user delete: it is marked dismissed and nothing is inserted.
        if (existingId != null && !localCalendarEventStillExists(context, existingId)) {
            CloudCalendarImportRegistry.removeMapping(context, mappingKey)
            existingId = null
            if (!suppressedByDismissal) {
                markCloudImportUserDismissedFromLocal(context, mappingKey)
                Timber.tag(TAG).d("映射指向的本机事件已删除，跳过重新插入 key=$mappingKey")
                return false
            }
        }
        if (existingId != null) {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existingId)
            // A mapped row keeps its own calendar; a read-only one stays linked without an update.
            val existingCalendarId = loadLocalEventWindow(context, existingId)?.calendarId ?: calendarId
            if (existingCalendarId != calendarId && !verifyCalendarWritable(context, existingCalendarId)) {
                recordRemoteSnapshotAfterSuccessfulUpsert(context, mappingKey, remoteUpdatedIso)
                return true
            }
            // The row's own calendar id replaces the target, so the update never moves an event to
            // another calendar.
            val existingValues = ContentValues(values).apply {
                put(CalendarContract.Events.CALENDAR_ID, existingCalendarId)
            }
            // On success the reminder is rebuilt; when no row is updated the call returns false
            // without inserting, so no second copy appears.
            val rows = context.contentResolver.update(uri, existingValues, null, null)
            if (rows > 0) {
                replaceEventReminderForImport(context, existingId, reminderMinutesBeforeStart)
                Timber.tag(TAG).d("✅ 更新导入事件 localId=$existingId key=$mappingKey")
                recordRemoteSnapshotAfterSuccessfulUpsert(context, mappingKey, remoteUpdatedIso)
                true
            } else {
                Timber.tag(TAG).w("本地日程仍存在但更新失败，跳过重复插入 key=$mappingKey localId=$existingId")
                false
            }
        } else if (shouldSkipImportInsertDueToProviderMirror(
                context,
                mappingKey,
                title,
                dtStartMillis,
                dtEndMillis,
                allDay,
            )
        ) {
            // An unmapped key whose fingerprint already has a visible provider mirror inserts
            // nothing and returns false.
            false
        } else {
            // A fingerprint match on the import calendar or a visible non-provider calendar is
            // adopted instead of inserting a duplicate.
            val duplicate = pickDuplicateForCloudImport(
                context,
                calendarId,
                mappingKey,
                title,
                dtStartMillis,
                dtEndMillis,
                allDay,
            )
            if (duplicate != null) {
                // The mapping is written before the writability check, so a read-only duplicate
                // still becomes bound to this key.
                CloudCalendarImportRegistry.putLocalEventId(context, mappingKey, duplicate.eventId)
                val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, duplicate.eventId)
                if (!verifyCalendarWritable(context, duplicate.calendarId)) {
                    Timber.tag(TAG).w(
                        "命中重复日程但日历不可写，仅建立映射 localId=${duplicate.eventId} cal=${duplicate.calendarId} key=$mappingKey",
                    )
                    recordRemoteSnapshotAfterSuccessfulUpsert(context, mappingKey, remoteUpdatedIso)
                    return true
                }
                // The duplicate keeps its own calendar id; the import values update the other
                // fields.
                val updated = ContentValues(values).apply {
                    put(CalendarContract.Events.CALENDAR_ID, duplicate.calendarId)
                }
                val rows = context.contentResolver.update(uri, updated, null, null)
                if (rows > 0) {
                    replaceEventReminderForImport(context, duplicate.eventId, reminderMinutesBeforeStart)
                    Timber.tag(TAG).d(
                        "✅ 本地已存在相同日程，已关联并更新 localId=${duplicate.eventId} cal=${duplicate.calendarId} key=$mappingKey",
                    )
                    context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
                    context.contentResolver.notifyChange(CalendarContract.Instances.CONTENT_URI, null)
                    // After a successful update, observers are notified and a sync is requested
                    // for the duplicate's calendar before the snapshot is recorded.
                    requestCalendarAccountSyncForCalendarId(context, duplicate.calendarId)
                    recordRemoteSnapshotAfterSuccessfulUpsert(context, mappingKey, remoteUpdatedIso)
                    return true
                }
                Timber.tag(TAG).w("本地已存在相同日程但更新失败 duplicate=${duplicate.eventId} key=$mappingKey")
                false
            } else {
                val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
                // The new id is the last path segment of the returned URI; a null URI or a
                // non-numeric segment gives false and writes no mapping.
                val newId = uri?.lastPathSegment?.toLongOrNull()
                if (newId != null) {
                    CloudCalendarImportRegistry.putLocalEventId(context, mappingKey, newId)
                    replaceEventReminderForImport(context, newId, reminderMinutesBeforeStart)
                    context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
                    context.contentResolver.notifyChange(CalendarContract.Instances.CONTENT_URI, null)
                    requestCalendarAccountSyncForCalendarId(context, calendarId)
                    Timber.tag(TAG).d("✅ 插入导入事件 localId=$newId key=$mappingKey")
                    recordRemoteSnapshotAfterSuccessfulUpsert(context, mappingKey, remoteUpdatedIso)
                    true
                } else {
                    Timber.tag(TAG).e("❌ insert null for $mappingKey")
                    false
                }
            }
        }
    } catch (e: Exception) {
        // Any exception gives false; a mapping written before the failure stays in the registry.
        Timber.tag(TAG).e(e, "%s", "❌ upsertImportedCalendarEvent failed: $mappingKey ${e.message}")
        false
    }
}

/**
 * 仅当本机尚无该远端 `mappingKey` 对应事件时才插入（补齐「系统日历里缺失但云端仍存在」）；已有映射则跳过，不更新。
 */
fun ensureImportedCalendarEventIfMissing(
    context: Context,
    calendarId: Long,
    mappingKey: String,
    title: String,
    description: String,
    dtStartMillis: Long,
    dtEndMillis: Long,
    allDay: Boolean,
    remoteUpdatedIso: String? = null,
    reminderMinutesBeforeStart: Int? = null,
): Boolean {
    // Unlike upsert, the dismissal check runs before the writability check, and an expired
    // dismissal is pruned first.
    pruneExpiredCloudImportDismissals(context)
    if (shouldSkipCloudImportDueToUserDismiss(context, mappingKey, remoteUpdatedIso)) {
        Timber.tag(TAG).d("ensure skipped: user dismissed key=$mappingKey")
        return false
    }
    if (!verifyCalendarWritable(context, calendarId)) {
        Timber.tag(TAG).e("Calendar $calendarId not writable, skip ensure $mappingKey")
        return false
    }
    return try {
        var existingId = CloudCalendarImportRegistry.getLocalEventId(context, mappingKey)
        // A mapping whose row is gone is dropped silently here, with no dismissal mark, so the
        // insert can go ahead.
        if (existingId != null && !localCalendarEventStillExists(context, existingId)) {
            CloudCalendarImportRegistry.removeMapping(context, mappingKey)
            existingId = null
        }
        // An existing live mapping returns false with no update; this path only fills gaps.
        if (existingId != null) {
            return false
        }
        if (shouldSkipImportInsertDueToProviderMirror(
                context,
                mappingKey,
                title,
                dtStartMillis,
                dtEndMillis,
                allDay,
            )
        ) {
            return false
        }
        val duplicate = pickDuplicateForCloudImport(
            context,
            calendarId,
            mappingKey,
            title,
            dtStartMillis,
            dtEndMillis,
            allDay,
        )
        // A fingerprint duplicate is bound and its snapshot recorded, but false is returned
        // because nothing was inserted.
        if (duplicate != null) {
            CloudCalendarImportRegistry.putLocalEventId(context, mappingKey, duplicate.eventId)
            recordRemoteSnapshotAfterSuccessfulUpsert(context, mappingKey, remoteUpdatedIso)
            return false
        }
        // The values match those built in upsertImportedCalendarEvent, so a filled-in row looks
        // the same as a normally imported one.
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title.ifBlank { "Untitled" })
            put(CalendarContract.Events.DESCRIPTION, description)
            put(CalendarContract.Events.DTSTART, dtStartMillis)
            put(CalendarContract.Events.DTEND, dtEndMillis)
            put(CalendarContract.Events.DELETED, 0)
            put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
            put(
                CalendarContract.Events.HAS_ALARM,
                if (reminderMinutesBeforeStart != null) 1 else 0,
            )
            put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT)
            put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
            rennorioRemoteMarkerUriForImportKey(mappingKey)?.let { marker ->
                put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.packageName)
                put(CalendarContract.Events.CUSTOM_APP_URI, marker)
            }
            if (allDay) {
                put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
                put(CalendarContract.Events.ALL_DAY, 1)
            } else {
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                put(CalendarContract.Events.ALL_DAY, 0)
            }
        }
        val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        // As in upsert, a null URI or an id that does not parse gives false and no mapping.
        val newId = uri?.lastPathSegment?.toLongOrNull()
        if (newId != null) {
            CloudCalendarImportRegistry.putLocalEventId(context, mappingKey, newId)
            replaceEventReminderForImport(context, newId, reminderMinutesBeforeStart)
            context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
            context.contentResolver.notifyChange(CalendarContract.Instances.CONTENT_URI, null)
            requestCalendarAccountSyncForCalendarId(context, calendarId)
            recordRemoteSnapshotAfterSuccessfulUpsert(context, mappingKey, remoteUpdatedIso)
            Timber.tag(TAG).d("✅ 缺失补齐导入事件 localId=$newId key=$mappingKey")
            true
        } else {
            Timber.tag(TAG).e("❌ ensure insert null for $mappingKey")
            false
        }
    } catch (e: Exception) {
        // Any exception is logged and gives false; a mapping written before the failure is left in
        // place.
        Timber.tag(TAG).e(e, "%s", "❌ ensureImportedCalendarEventIfMissing failed: $mappingKey ${e.message}")
        false
    }
}
