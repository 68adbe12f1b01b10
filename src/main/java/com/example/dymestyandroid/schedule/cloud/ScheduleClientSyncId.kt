/*
 * Produces stable 32-character or UUID-form sync ids for schedule items. `resolve` first keeps a
 * non-blank existing id. It then reuses an id already embedded in a LOCAL `clientsync:` or APP
 * `app:` source id. Otherwise it falls back to `fromSource`, which hashes the normalized source
 * pair, so the same inputs always map to the same id.
 */
package com.example.dymestyandroid.schedule.cloud

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Stable opaque cloud `client_sync_id`.
 */
object ScheduleClientSyncId {
    const val SOURCE_LOCAL = "LOCAL"
    const val SOURCE_APP = "APP"
    const val SOURCE_EMAIL = "EMAIL"

    fun resolve(sourceType: String, sourceId: String, existingClientSyncId: String? = null): String {
        // A non-blank existing id wins unchanged apart from trimming, so an id assigned earlier is
        // never recomputed.
        existingClientSyncId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }

        val normalizedSourceType = sourceType.trim().uppercase(Locale.ROOT)
        val normalizedSourceId = sourceId.trim()

        if (normalizedSourceType == SOURCE_LOCAL) {
            val lower = normalizedSourceId.lowercase(Locale.ROOT)
            if (lower.startsWith("clientsync:")) {
                // The prefix match ignores case, but the suffix is cut from the trimmed original
                // and only lowercased on return.
                val suffix = normalizedSourceId.substring("clientsync:".length)
                if (is32LowerHex(suffix)) {
                    return suffix.lowercase(Locale.ROOT)
                }
            }
        }

        if (normalizedSourceType == SOURCE_APP) {
            val lower = normalizedSourceId.lowercase(Locale.ROOT)
            if (lower.startsWith("app:")) {
                val uuidPart = normalizedSourceId.substring("app:".length).trim()
                if (isUuidLike(uuidPart)) {
                    // Round-tripping through `UUID` yields the canonical hyphenated lowercase
                    // form.
                    return UUID.fromString(uuidPart).toString().lowercase(Locale.ROOT)
                }
                if (is32LowerHex(uuidPart)) {
                    return uuidPart.lowercase(Locale.ROOT)
                }
            }
        }

        // Raw arguments are passed here; `fromSource` does its own trimming and lowercasing.
        return fromSource(sourceType, sourceId)
    }

    fun fromSource(sourceType: String, sourceId: String): String {
        // Example: type " App " and id "X" hash the string "app:x".
        val raw = "${normalize(sourceType)}:${normalize(sourceId)}"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(StandardCharsets.UTF_8))
        val hex = digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
        // Keeping 32 hex characters means keeping the first 16 digest bytes.
        return hex.take(32)
    }

    fun fromAndroidCalendarSource(sourceId: String): String =
        fromSource(SOURCE_LOCAL, sourceId)

    fun sourceIdForAndroidCalendarEvent(eventId: Long, calendarId: Long?, syncId: String?): String {
        val normalizedSyncId = syncId?.trim()?.takeIf { it.isNotEmpty() }
        // Example: event 42 with a null calendar and a blank syncId gives "0:42".
        return normalizedSyncId ?: "${calendarId ?: 0L}:$eventId"
    }

    fun newAppClientSyncId(): String = UUID.randomUUID().toString()

    private fun normalize(value: String): String = value.trim().lowercase(Locale.ROOT)

    fun isUuidLike(value: String): Boolean =
        runCatching { UUID.fromString(value.trim()) }.isSuccess

    fun is32LowerHex(value: String): Boolean {
        // Input is lowercased first, so uppercase hex also passes.
        val trimmed = value.trim().lowercase(Locale.ROOT)
        if (trimmed.length != 32) {
            return false
        }
        return trimmed.all { it in '0'..'9' || it in 'a'..'f' }
    }
}
