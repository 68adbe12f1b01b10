package com.example.dymestyandroid.schedule.cloud

import android.content.Context
import android.content.SharedPreferences

/**
 * User-scoped schedule cloud sync state ([SharedPreferences]).
 *
 * - **syncSinceVersion:** delta sync cursor.
 * - **Mappings:** `evt_<clientSyncId>` ↔ local Android calendar event id.
 * - **rej_<id>:** last rejection message stored for a push, consumed by [takeAllPushRejectedMessages].
 *
 * Every user has their own preference file ({@code user_schedule_cloud_v1_u<uid>})
 * so switching accounts cannot cross up the cursor or the client-sync-id ↔
 * event-id mappings.
 */
class ScheduleUserCloudPrefs private constructor(
    private val prefs: SharedPreferences,
) {

    private fun serverLocalEventKey(serverScheduleId: Long): String =
        KEY_SRV_LOC_PREFIX + serverScheduleId

    /** Delta sync cursor (0 when not yet stored). */
    var syncSinceVersion: Long
        get() = prefs.getLong(KEY_SINCE, 0L)
        set(value) {
            // apply() writes asynchronously, but later reads through the same prefs object already
            // see the new value.
            prefs.edit().putLong(KEY_SINCE, value).apply()
        }

    /** Snapshot version of the delta sync; null when not stored. */
    var syncSnapshotVersion: Long?
        get() = if (prefs.contains(KEY_SNAPSHOT)) prefs.getLong(KEY_SNAPSHOT, 0L) else null
        set(value) {
            val e = prefs.edit()
            // Null removes the key, so the getter returns null rather than 0.
            if (value == null) e.remove(KEY_SNAPSHOT) else e.putLong(KEY_SNAPSHOT, value)
            e.apply()
        }

    /** UTC ms — delta sync query window start. */
    var syncWindowStartMs: Long?
        get() = if (prefs.contains(KEY_SYNC_WINDOW_START)) prefs.getLong(KEY_SYNC_WINDOW_START, 0L) else null
        set(value) {
            val e = prefs.edit()
            if (value == null) e.remove(KEY_SYNC_WINDOW_START) else e.putLong(KEY_SYNC_WINDOW_START, value)
            e.apply()
        }

    /** UTC ms — delta sync query window end. */
    var syncWindowEndMs: Long?
        get() = if (prefs.contains(KEY_SYNC_WINDOW_END)) prefs.getLong(KEY_SYNC_WINDOW_END, 0L) else null
        set(value) {
            val e = prefs.edit()
            if (value == null) e.remove(KEY_SYNC_WINDOW_END) else e.putLong(KEY_SYNC_WINDOW_END, value)
            e.apply()
        }

    /** True once the initial full sync has been marked as done. */
    var initialFullSyncDone: Boolean
        get() = prefs.getBoolean(KEY_INITIAL_FULL_SYNC_DONE, false)
        set(value) {
            prefs.edit().putBoolean(KEY_INITIAL_FULL_SYNC_DONE, value).apply()
        }

    /** Per-user local schedule op sequence, never below 1. */
    var nextLocalOpSeq: Long
        get() = prefs.getLong(KEY_NEXT_LOCAL_OP_SEQ, 1L).coerceAtLeast(1L)
        set(value) {
            // The value is clamped on write as well as on read. Setting 0 stores 1.
            prefs.edit().putLong(KEY_NEXT_LOCAL_OP_SEQ, value.coerceAtLeast(1L)).apply()
        }

    /** Pending local ops as a JSON string; a blank value removes it. */
    var pendingOpsJson: String?
        get() = prefs.getString(KEY_PENDING_OPS_JSON, null)
        set(value) {
            val e = prefs.edit()
            // Blank JSON such as "   " removes the key, so the getter returns null rather than
            // whitespace.
            if (value.isNullOrBlank()) e.remove(KEY_PENDING_OPS_JSON) else e.putString(KEY_PENDING_OPS_JSON, value)
            e.apply()
        }

    fun serverVersionFor(clientSyncId: String): Long? {
        // -1 marks a missing key, so any negative stored version also reads as null.
        val v = prefs.getLong(versionKey(clientSyncId), -1L)
        return if (v < 0L) null else v
    }

    fun putServerVersion(clientSyncId: String, version: Long) {
        prefs.edit().putLong(versionKey(clientSyncId), version).apply()
    }

    fun removeServerVersion(clientSyncId: String) {
        prefs.edit().remove(versionKey(clientSyncId)).apply()
    }

    fun androidEventIdFor(clientSyncId: String): Long? {
        if (!prefs.contains(eventKey(clientSyncId))) return null
        val eid = prefs.getLong(eventKey(clientSyncId), -1L)
        // Zero counts as a valid id here, while [allAndroidEventMappings] and
        // [clientSyncIdForEventId] only accept positive ids.
        return eid.takeIf { it >= 0L }
    }

    fun putAndroidEventMapping(clientSyncId: String, eventId: Long) {
        prefs.edit().putLong(eventKey(clientSyncId), eventId).apply()
    }

    fun removeAndroidEventMapping(clientSyncId: String) {
        prefs.edit().remove(eventKey(clientSyncId)).apply()
    }

    /** All locally mapped clientSyncId → event id pairs with a positive event id. */
    fun allAndroidEventMappings(): Map<String, Long> =
        prefs.all.asSequence()
            .filter { (k, v) -> k.startsWith("evt_") && v is Long && v > 0L }
            .associate { (k, v) -> k.removePrefix("evt_") to (v as Long) }

    fun putSourceInfo(clientSyncId: String, sourceType: String?, sourceId: String?) {
        val e = prefs.edit()
        // The type is normalised on write and again on read. For example " meeting " is stored as
        // "MEETING", and a blank value clears the key.
        val st = sourceType?.trim()?.uppercase()
        if (!st.isNullOrEmpty()) e.putString(sourceTypeKey(clientSyncId), st)
        else e.remove(sourceTypeKey(clientSyncId))
        val sid = sourceId?.trim()
        if (!sid.isNullOrEmpty()) e.putString(sourceIdKey(clientSyncId), sid)
        else e.remove(sourceIdKey(clientSyncId))
        e.apply()
    }

    fun sourceTypeFor(clientSyncId: String): String? =
        prefs.getString(sourceTypeKey(clientSyncId), null)?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()

    fun sourceIdFor(clientSyncId: String): String? =
        prefs.getString(sourceIdKey(clientSyncId), null)?.trim()?.takeIf { it.isNotEmpty() }

    fun removeSourceInfo(clientSyncId: String) {
        prefs.edit()
            .remove(sourceTypeKey(clientSyncId))
            .remove(sourceIdKey(clientSyncId))
            .apply()
    }

    /** Stored upsert state JSON for the given id, or null when blank or missing. */
    fun upsertStateJsonFor(clientSyncId: String): String? =
        prefs.getString(upsertStateKey(clientSyncId), null)?.trim()?.takeIf { it.isNotEmpty() }

    fun putUpsertStateJson(clientSyncId: String, json: String?) {
        // The JSON is trimmed before storing. A null, empty or whitespace-only value removes the
        // entry.
        val t = json?.trim().orEmpty()
        val e = prefs.edit()
        val k = upsertStateKey(clientSyncId)
        if (t.isEmpty()) e.remove(k) else e.putString(k, t)
        e.apply()
    }

    fun removeUpsertState(clientSyncId: String) {
        prefs.edit().remove(upsertStateKey(clientSyncId)).apply()
    }

    /** Provider sync id of the linked calendar row, when present. */
    fun providerSyncIdFor(clientSyncId: String): String? =
        prefs.getString(providerSyncIdKey(clientSyncId), null)?.trim()?.takeIf { it.isNotEmpty() }

    fun providerRevisionMsFor(clientSyncId: String): Long? {
        if (!prefs.contains(providerRevisionKey(clientSyncId))) return null
        return prefs.getLong(providerRevisionKey(clientSyncId), 0L)
    }

    /**
     * Null means no revision was ever recorded, which is distinct from recorded-as-absent (false).
     */
    fun providerPresentFor(clientSyncId: String): Boolean? {
        if (!prefs.contains(providerPresentKey(clientSyncId))) return null
        return prefs.getBoolean(providerPresentKey(clientSyncId), false)
    }

    fun putProviderRevision(clientSyncId: String, syncId: String?, revisionMs: Long?, present: Boolean) {
        val e = prefs.edit()
        val sid = syncId?.trim()?.takeIf { it.isNotEmpty() }
        if (!sid.isNullOrEmpty()) e.putString(providerSyncIdKey(clientSyncId), sid)
        else e.remove(providerSyncIdKey(clientSyncId))
        // A revision of zero or below is treated as absent and clears the stored one. [present] is
        // always written, so [providerPresentFor] returns non-null after any call.
        if (revisionMs != null && revisionMs > 0L) e.putLong(providerRevisionKey(clientSyncId), revisionMs)
        else e.remove(providerRevisionKey(clientSyncId))
        e.putBoolean(providerPresentKey(clientSyncId), present)
        e.apply()
    }

    fun removeProviderRevision(clientSyncId: String) {
        prefs.edit()
            .remove(providerSyncIdKey(clientSyncId))
            .remove(providerRevisionKey(clientSyncId))
            .remove(providerPresentKey(clientSyncId))
            .apply()
    }

    /**
     * Stores the trimmed rejection [message] (at most 512 chars) for a push;
     * a null or blank message removes the stored one.
     */
    fun markPushRejected(clientSyncId: String, message: String?) {
        val m = message?.trim().orEmpty()
        val e = prefs.edit()
        // The text is trimmed before truncation, so the 512-character limit applies to the trimmed
        // message.
        if (m.isEmpty()) e.remove(pushRejectedKey(clientSyncId)) else e.putString(pushRejectedKey(clientSyncId), m.take(512))
        e.apply()
    }

    fun clearPushRejected(clientSyncId: String) {
        prefs.edit().remove(pushRejectedKey(clientSyncId)).apply()
    }

    /**
     * Returns and **removes** all stored [markPushRejected] messages.
     */
    fun takeAllPushRejectedMessages(): List<String> {
        // This prefix must stay in step with [pushRejectedKey]. Only keys present at this read are
        // removed, so a message stored after the read survives.
        val keys = prefs.all.keys.filter { it.startsWith("rej_") }
        if (keys.isEmpty()) return emptyList()
        val out = keys
            .mapNotNull { k -> prefs.getString(k, null)?.trim()?.takeIf { it.isNotEmpty() } }
        val e = prefs.edit()
        for (k in keys) e.remove(k)
        e.apply()
        // Two ids rejected with the same text produce one entry.
        return out.distinct()
    }

    /**
     * Client sync id mapped to the given event id; when several ids map to it,
     * one is picked by server version presence, then by UUID-likeness.
     */
    fun clientSyncIdForEventId(eventId: Long): String? {
        // Event ids of zero or below never resolve, so a negative sentinel cannot match a stored
        // mapping.
        if (eventId <= 0L) return null
        val keys = prefs.all.entries.mapNotNull { (k, v) ->
            if (k.startsWith("evt_") && v is Long && v == eventId) {
                k.removePrefix("evt_")
            } else {
                null
            }
        }
        // Several client sync ids can point at one event, for example after an event is saved
        // twice under different ids. A single match is returned directly, and only ties go through
        // the comparator below.
        if (keys.isEmpty()) return null
        if (keys.size == 1) return keys[0]
        return keys.minWith(
            compareByDescending<String> { serverVersionFor(it) != null }
                .thenByDescending { ScheduleClientSyncId.isUuidLike(it) },
        )
    }

    /** Local Android event id mapped from a server schedule id, if any. */
    fun localAndroidEventIdForServerSchedule(serverScheduleId: Long): Long? {
        if (serverScheduleId <= 0L) return null
        val k = serverLocalEventKey(serverScheduleId)
        if (!prefs.contains(k)) return null
        val eid = prefs.getLong(k, -1L)
        return eid.takeIf { it >= 0L }
    }

    fun putServerScheduleLocalEventMapping(serverScheduleId: Long, localEventId: Long) {
        // Non-positive ids on either side are ignored silently, so no mapping with an invalid id
        // is ever stored.
        if (serverScheduleId > 0L && localEventId > 0L) {
            prefs.edit().putLong(serverLocalEventKey(serverScheduleId), localEventId).apply()
        }
    }

    fun removeServerScheduleLocalEventMapping(serverScheduleId: Long) {
        if (serverScheduleId <= 0L) return
        prefs.edit().remove(serverLocalEventKey(serverScheduleId)).apply()
    }

    fun removeServerScheduleMappingsPointingToLocalEvent(localEventId: Long) {
        if (localEventId <= 0L) return
        val e = prefs.edit()
        var changed = false
        // Every entry in the file is scanned. The editor is applied only if at least one key
        // matched.
        for ((k, v) in prefs.all) {
            // The "srv_loc_" prefix does not overlap the per-client-id prefixes, so those keys are
            // never removed here.
            if (k.startsWith(KEY_SRV_LOC_PREFIX) && v is Long && v == localEventId) {
                e.remove(k)
                changed = true
            }
        }
        if (changed) e.apply()
    }

    /**
     * Moves all per-id keys stored for [from] over to [to].
     * No-op if [to] already mapped an event.
     * @return `false` if migration was skipped due to a conflicting mapping on [to].
     */
    fun migrateClientSyncId(from: String, to: String): Boolean {
        val a = from.trim()
        val b = to.trim()
        // An empty or identical pair has nothing to move and counts as success, so callers do not
        // treat it as a conflict.
        if (a.isEmpty() || b.isEmpty() || a == b) return true
        // The target already owns an event mapping, so moving onto it would overwrite that link.
        // Nothing is written and the caller gets false.
        if (prefs.contains(eventKey(b))) return false
        // All moves share one editor and apply together. Reads go to the already committed values,
        // not to writes still pending in this editor.
        val e = prefs.edit()
        moveLong(e, eventKey(a), eventKey(b))
        moveLong(e, versionKey(a), versionKey(b))
        moveString(e, sourceTypeKey(a), sourceTypeKey(b))
        moveString(e, sourceIdKey(a), sourceIdKey(b))
        moveString(e, upsertStateKey(a), upsertStateKey(b))
        moveString(e, pushRejectedKey(a), pushRejectedKey(b))
        moveString(e, providerSyncIdKey(a), providerSyncIdKey(b))
        // Provider revision and presence are copied inline because [moveLong] uses a -1 default
        // and has no Boolean variant.
        if (prefs.contains(providerRevisionKey(a))) {
            e.putLong(providerRevisionKey(b), prefs.getLong(providerRevisionKey(a), 0L))
            e.remove(providerRevisionKey(a))
        }
        if (prefs.contains(providerPresentKey(a))) {
            e.putBoolean(providerPresentKey(b), prefs.getBoolean(providerPresentKey(a), false))
            e.remove(providerPresentKey(a))
        }
        e.apply()
        return true
    }

    /**
     * The -1 default is never used because the key is checked for presence first.
     */
    private fun moveLong(e: SharedPreferences.Editor, fromK: String, toK: String) {
        if (!prefs.contains(fromK)) return
        e.putLong(toK, prefs.getLong(fromK, -1L))
        e.remove(fromK)
    }

    private fun moveString(e: SharedPreferences.Editor, fromK: String, toK: String) {
        if (!prefs.contains(fromK)) return
        val v = prefs.getString(fromK, null)
        // A stored empty string is not carried over. The target key is cleared instead, so the
        // target never keeps an empty value.
        if (!v.isNullOrEmpty()) e.putString(toK, v) else e.remove(toK)
        e.remove(fromK)
    }

    /**
     * Clears the delta sync cursor, snapshot version and sync window.
     */
    fun clearSyncCursor() {
        // Per-id mappings, versions and the op sequence are kept. Only the delta cursor state is
        // reset.
        prefs
            .edit()
            .remove(KEY_SINCE)
            .remove(KEY_SNAPSHOT)
            .remove(KEY_SYNC_WINDOW_START)
            .remove(KEY_SYNC_WINDOW_END)
            .apply()
    }

    /** Clears all cursors and locals for this file (per-uid prefs). */
    fun clearAll() {
        // This wipes every key in this user's file. For a uid of zero or below, that is the shared
        // base file.
        prefs.edit().clear().apply()
    }

    private fun versionKey(clientSyncId: String) = "ver_$clientSyncId"
    private fun eventKey(clientSyncId: String) = "evt_$clientSyncId"
    private fun sourceTypeKey(clientSyncId: String) = "stype_$clientSyncId"
    private fun sourceIdKey(clientSyncId: String) = "sid_$clientSyncId"
    private fun upsertStateKey(clientSyncId: String) = "state_$clientSyncId"
    private fun pushRejectedKey(clientSyncId: String) = "rej_$clientSyncId"
    private fun providerSyncIdKey(clientSyncId: String) = "prov_sync_$clientSyncId"
    private fun providerRevisionKey(clientSyncId: String) = "prov_rev_$clientSyncId"
    private fun providerPresentKey(clientSyncId: String) = "prov_present_$clientSyncId"

    companion object {
        /** Legacy prefs filename. */
        private const val LEGACY_PREF = "user_schedule_cloud_v1"
        /** Base of per-user prefs; a user uid appends `_u<uid>` (see [prefNameForUid]). */
        private const val PREF_BASE = "user_schedule_cloud_v1"

        /**
         * For example, uid 42 gives "user_schedule_cloud_v1_u42". A uid of zero or below gives the
         * bare base name, which equals [LEGACY_PREF].
         */
        private fun prefNameForUid(uid: Long): String =
            if (uid > 0L) "${PREF_BASE}_u$uid" else PREF_BASE

        /**
         * Per-user sync prefs; a non-positive [uid] returns the shared base file.
         */
        fun forUid(context: Context, uid: Long): ScheduleUserCloudPrefs {
            // The application context is used so the prefs never hold on to an activity.
            val p = context.applicationContext
                .getSharedPreferences(prefNameForUid(uid), Context.MODE_PRIVATE)
            return ScheduleUserCloudPrefs(p)
        }

        private const val KEY_SINCE = "sync_since"
        private const val KEY_SNAPSHOT = "sync_snapshot"
        private const val KEY_SYNC_WINDOW_START = "sync_window_start_ms"
        private const val KEY_SYNC_WINDOW_END = "sync_window_end_ms"
        private const val KEY_INITIAL_FULL_SYNC_DONE = "initial_full_sync_done"
        private const val KEY_NEXT_LOCAL_OP_SEQ = "next_local_op_seq"
        private const val KEY_PENDING_OPS_JSON = "pending_ops_json"
        private const val KEY_SRV_LOC_PREFIX = "srv_loc_"
    }
}
