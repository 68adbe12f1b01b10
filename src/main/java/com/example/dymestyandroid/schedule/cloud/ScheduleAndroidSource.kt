package com.example.dymestyandroid.schedule.cloud

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import java.util.Locale
import timber.log.Timber

/**
 * Android 日历事件与「来源」（sourceType, sourceId）之间的映射。
 * 事件的 `customAppUri` 中写入 `rennorio://` 魔法 URI；回读时按 URI 形态加 [PREFIX_CLIENTSYNC] / [PREFIX_GOOGLE] /
 * [PREFIX_OUTLOOK] / [PREFIX_APP] 前缀，无法识别时以 [ScheduleClientSyncId.sourceIdForAndroidCalendarEvent] 兜底。
 *
 * 本 App 自建事件用 `rennorio://local/app?id=…` 标识。
 */
object ScheduleAndroidSource {

    /**
     * Tag for the Timber warnings logged when a calendar provider call fails.
     */
    private const val TAG = "ScheduleAndroidSource"

    const val SOURCE_GOOGLE = "GOOGLE"
    const val SOURCE_OUTLOOK = "OUTLOOK"

    /** 前缀固定为 `app:`。 */
    const val PREFIX_APP = "app:"
    /**
     * These prefixes are prepended to ids recovered from markers, so one sourceId string also
     * records which marker kind it came from.
     */
    const val PREFIX_CLIENTSYNC = "clientsync:"
    const val PREFIX_GOOGLE = "google:"
    const val PREFIX_OUTLOOK = "outlook:"

    fun appSourceId(logicalId: String): String = "$PREFIX_APP$logicalId"

    /**
     * The prefix is matched case-insensitively after trimming, and the remainder is trimmed again.
     * For example, " APP: abc " gives "abc", while "app:" or a non-app id gives null.
     */
    fun appLogicalIdFromSourceId(sourceId: String?): String? {
        val s = sourceId?.trim().orEmpty()
        if (!s.startsWith(PREFIX_APP, ignoreCase = true)) return null
        return s.substring(PREFIX_APP.length).trim().takeIf { it.isNotEmpty() }
    }

    fun appLocalMarkerUri(appLogicalId: String): String =
        "rennorio://local/app?id=$appLogicalId"

    /** query `cid` 为本端 clientSyncId。 */
    fun userScheduleMirrorUri(clientSyncId: String): String =
        "rennorio://local/userSchedule?cid=$clientSyncId"

    /** 从 `rennorio://local/userSchedule?cid=…` 解析本端 clientSyncId。 */
    fun clientSyncIdFromUserScheduleMirrorUri(uriText: String?): String? {
        // Returns null unless the scheme, host "local", path "userschedule" (host and path
        // case-insensitive, slashes trimmed) and a non-blank cid all match.
        val t = uriText?.trim().orEmpty()
        if (!t.startsWith("rennorio://", ignoreCase = true)) return null
        val uri = runCatching { Uri.parse(t) }.getOrNull() ?: return null
        if (uri.host?.lowercase(Locale.ROOT) != "local") return null
        if (uri.path?.trim('/')?.lowercase(Locale.ROOT) != "userschedule") return null
        return uri.getQueryParameter("cid")?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * 无可识别的 `rennorio://` URI 时，以 [ScheduleClientSyncId.sourceIdForAndroidCalendarEvent] 的结果作兜底 sourceId；
     * [appOriginMarker] 为 true 时兜底为 APP 来源。
     */
    fun sourcePair(
        eventId: Long,
        calendarId: Long?,
        syncId: String?,
        rennorioUri: String?,
        appOriginMarker: Boolean = false,
    ): Pair<String, String> {
        // The stable id is computed before the marker is checked, because every unrecognised or
        // incomplete marker falls back to it.
        val stable = ScheduleClientSyncId.sourceIdForAndroidCalendarEvent(eventId, calendarId, syncId)
        val u = rennorioUri?.trim().orEmpty()
        // With no marker, the flag alone picks the type: APP gets an "app:"-prefixed stable id,
        // and LOCAL gets the bare stable id.
        if (u.isEmpty() || !u.startsWith("rennorio://", ignoreCase = true)) {
            return if (appOriginMarker) {
                "APP" to appSourceId(stable)
            } else {
                "LOCAL" to stable
            }
        }
        return sourcePairFromRennorioUri(u, stable)
    }

    internal fun sourcePairFromRennorioUri(uriText: String, stableAndroid: String): Pair<String, String> {
        // Text that `Uri.parse` rejects is treated the same as an unknown marker and yields LOCAL
        // with the stable id.
        val parsed = runCatching { Uri.parse(uriText) }.getOrNull() ?: return fallbackLocal(stableAndroid)
        val host = parsed.host?.lowercase(Locale.ROOT).orEmpty()
        val path = parsed.path?.trim('/')?.lowercase(Locale.ROOT).orEmpty()
        when {
            // In the userschedule, google and outlook branches, a blank id skips the return and
            // drops through to the LOCAL fallback below.
            host == "local" && path == "userschedule" -> {
                val cid = parsed.getQueryParameter("cid")?.trim().orEmpty()
                if (cid.isNotEmpty()) {
                    return "LOCAL" to "$PREFIX_CLIENTSYNC$cid"
                }
            }
            host == "remote" && path == "google" -> {
                val id = parsed.getQueryParameter("id")?.trim().orEmpty()
                if (id.isNotEmpty()) {
                    return SOURCE_GOOGLE to "$PREFIX_GOOGLE$id"
                }
            }
            host == "remote" && path == "outlook" -> {
                val id = parsed.getQueryParameter("id")?.trim().orEmpty()
                if (id.isNotEmpty()) {
                    return SOURCE_OUTLOOK to "$PREFIX_OUTLOOK$id"
                }
            }
            host == "local" && path == "app" -> {
                val id = parsed.getQueryParameter("id")?.trim().orEmpty()
                return if (id.isNotEmpty()) {
                    "APP" to appSourceId(id)
                } else {
                    "APP" to appSourceId(stableAndroid)
                }
            }
        }
        // Reached for any other host/path pair, or when a remote or userschedule marker carries a
        // blank id.
        return fallbackLocal(stableAndroid)
    }

    private fun fallbackLocal(stableAndroid: String): Pair<String, String> =
        "LOCAL" to stableAndroid

    /**
     * 按来源类型向系统事件写入对应的 `rennorio://` [Events.CUSTOM_APP_URI]：
     * LOCAL 用 clientSyncId，APP 用逻辑 id，GOOGLE/EMAIL 与 OUTLOOK 用远程 id。
     */
    fun ensureDownlinkMirrorUri(
        context: Context,
        eventId: Long,
        sourceType: String?,
        sourceId: String?,
        clientSyncId: String?,
    ) {
        // Event ids of zero or below are ignored, and nothing is queried or written for them.
        if (eventId <= 0L) return
        // The type is upper-cased so that lower-case input such as "outlook" still matches the
        // constants.
        val st = sourceType?.trim()?.uppercase(Locale.ROOT).orEmpty()
        // Every branch that yields null, including an unknown type, a missing clientSyncId or a
        // non-"app:" APP id, returns without touching the provider. EMAIL reuses the Google marker
        // with the whole trimmed sourceId, without stripping any prefix.
        val uri =
            when (st) {
                "LOCAL" ->
                    clientSyncId?.trim()?.takeIf { it.isNotEmpty() }?.let { userScheduleMirrorUri(it) }
                "APP" ->
                    appLogicalIdFromSourceId(sourceId)?.let { appLocalMarkerUri(it) }
                SOURCE_OUTLOOK -> {
                    val id = sourceId?.trim().orEmpty()
                    // The "outlook:" prefix is stripped when present. "outlook:AB" becomes "AB",
                    // but a bare "outlook:" would leave nothing, so `ifEmpty` keeps the full
                    // "outlook:" instead.
                    id.removePrefix(PREFIX_OUTLOOK).trim().ifEmpty { id }
                        .takeIf { it.isNotEmpty() }?.let { remoteOutlookMarkerUri(it) }
                }
                SOURCE_GOOGLE -> {
                    val id = sourceId?.trim().orEmpty()
                    id.removePrefix(PREFIX_GOOGLE).trim().ifEmpty { id }
                        .takeIf { it.isNotEmpty() }?.let { remoteGoogleMarkerUri(it) }
                }
                "EMAIL" ->
                    sourceId?.trim()?.takeIf { it.isNotEmpty() }?.let { remoteGoogleMarkerUri(it) }
                else -> null
            } ?: return
        // The update overwrites any existing marker and also sets the package name. A failure is
        // only logged, so callers get no signal.
        runCatching {
            val u = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            context.contentResolver.update(
                u,
                ContentValues().apply {
                    put(Events.CUSTOM_APP_PACKAGE, context.packageName)
                    put(Events.CUSTOM_APP_URI, uri)
                },
                null,
                null,
            )
        }.onFailure { Timber.tag(TAG).w(it, "ensureDownlinkMirrorUri failed eventId=$eventId") }
    }

    /**
     * The remote id is trimmed and percent-encoded here, and `getQueryParameter` decodes it when
     * the marker is read back.
     */
    fun remoteGoogleMarkerUri(remoteId: String): String =
        "rennorio://remote/google?id=${Uri.encode(remoteId.trim())}"

    fun remoteOutlookMarkerUri(remoteId: String): String =
        "rennorio://remote/outlook?id=${Uri.encode(remoteId.trim())}"

    /** 若系统侧 [Events.CUSTOM_APP_URI] 尚空，写入 [appLocalMarkerUri]。 */
    fun ensureAppLocalMarkerUriIfEmpty(context: Context, eventId: Long, appLogicalId: String) {
        // Blank logical ids and non-positive event ids are skipped.
        if (eventId <= 0L || appLogicalId.isBlank()) return
        val u = appLocalMarkerUri(appLogicalId)
        runCatching {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            // The existing value is read first so that an existing marker, such as a mirror or
            // remote one, is never replaced. If no row comes back, nothing is written.
            context.contentResolver.query(
                uri,
                arrayOf(Events.CUSTOM_APP_URI),
                null,
                null,
                null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    val idx = c.getColumnIndex(Events.CUSTOM_APP_URI)
                    // A missing column or a null value counts as empty, which allows the write to
                    // go ahead.
                    val existing = if (idx >= 0) c.getString(idx)?.trim().orEmpty() else ""
                    if (existing.isEmpty()) {
                        context.contentResolver.update(
                            uri,
                            ContentValues().apply {
                                put(Events.CUSTOM_APP_PACKAGE, context.packageName)
                                put(Events.CUSTOM_APP_URI, u)
                            },
                            null,
                            null,
                        )
                    }
                }
            }
        }.onFailure { Timber.tag(TAG).w(it, "ensureAppLocalMarkerUriIfEmpty failed eventId=$eventId") }
    }
}
