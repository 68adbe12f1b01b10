/*
 * Remembers for two minutes which recording and translation record ids were moved locally and
 * which recording folders were touched for a user. Each mark stores an expiry timestamp in a
 * concurrent map, keyed by id or by a "uid|folder" string. Checks return true until that time and
 * delete an expired entry only when it is queried. Translation marks can also be cleared early:
 * once a remote listing shows the same folder as the local copy, the mark is dropped.
 */
package com.example.dymestyandroid.storage

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import java.util.concurrent.ConcurrentHashMap

object FolderLocalMutations {
    /**
     * Two minutes in milliseconds: 2 × 60 × 1000 = 120000.
     */
    private const val TTL_MS = 2 * 60 * 1000L

    /**
     * Maps record id to expiry time in epoch milliseconds; marking an id again replaces its expiry
     * with a later one.
     */
    private val pendingRecordingRecordIds = ConcurrentHashMap<Long, Long>()
    private val pendingTranslationHistoryIds = ConcurrentHashMap<Long, Long>()
    private val touchedRecordingFolders = ConcurrentHashMap<String, Long>()

    fun markRecordingMoves(ids: Collection<Long>) {
        val expireAt = System.currentTimeMillis() + TTL_MS
        ids.forEach { id ->
            pendingRecordingRecordIds[id] = expireAt
        }
    }

    fun clearRecordingMoves(ids: Collection<Long>) {
        ids.forEach { pendingRecordingRecordIds.remove(it) }
    }

    fun isPendingRecordingMove(recordId: Long): Boolean {
        val expireAt = pendingRecordingRecordIds[recordId] ?: return false
        // An entry still counts as pending at exactly expireAt and expires only strictly
        // afterward; there is no background sweep, so stale entries stay until someone asks about
        // them.
        if (System.currentTimeMillis() > expireAt) {
            pendingRecordingRecordIds.remove(recordId)
            return false
        }
        return true
    }

    fun touchRecordingFolders(uid: Int, folders: Collection<String>) {
        // A non-positive uid or an empty list records nothing.
        if (uid <= 0 || folders.isEmpty()) return
        val expireAt = System.currentTimeMillis() + TTL_MS
        folders.forEach { folder ->
            if (folder.isBlank()) return@forEach
            // The key joins uid and folder name with "|", and
            // shouldPreferLocalRecordingFolderCount rebuilds it the same way. Blank names are
            // skipped above, so a "5|" key is never written.
            touchedRecordingFolders["$uid|$folder"] = expireAt
        }
    }

    fun shouldPreferLocalRecordingFolderCount(uid: Int, folderName: String): Boolean {
        val key = "$uid|$folderName"
        val expireAt = touchedRecordingFolders[key] ?: return false
        if (System.currentTimeMillis() > expireAt) {
            touchedRecordingFolders.remove(key)
            return false
        }
        return true
    }

    fun markTranslationFolderMoves(ids: Collection<Long>) {
        val expireAt = System.currentTimeMillis() + TTL_MS
        ids.forEach { id ->
            pendingTranslationHistoryIds[id] = expireAt
        }
    }

    fun clearTranslationFolderMoves(ids: Collection<Long>) {
        ids.forEach { pendingTranslationHistoryIds.remove(it) }
    }

    fun isPendingTranslationFolderMove(historyId: Long): Boolean {
        val expireAt = pendingTranslationHistoryIds[historyId] ?: return false
        if (System.currentTimeMillis() > expireAt) {
            pendingTranslationHistoryIds.remove(historyId)
            return false
        }
        return true
    }

    /**
     * Ends the pending state of a translation move once the server reflects it, without waiting
     * for the timeout.
     */
    fun clearTranslationFolderMovesWhenEchoed(
        remoteRecords: Collection<TranslationHistoryItemDto>,
        localFull: Collection<TranslationHistoryItemDto>
    ) {
        if (remoteRecords.isEmpty() || localFull.isEmpty()) return
        val localById = localFull.associateBy { it.id }
        remoteRecords.forEach { remote ->
            if (!isPendingTranslationFolderMove(remote.id)) return@forEach
            val local = localById[remote.id] ?: return@forEach
            // If the folders do not match yet, the mark is kept, so the remote value is still
            // treated as stale.
            if (translationFolderIdsMatch(local.folderId, remote.folderId)) {
                pendingTranslationHistoryIds.remove(remote.id)
            }
        }
    }

    private fun translationFolderIdsMatch(local: Long?, remote: Long?): Boolean {
        // Zero and null both normalize to null, so a local folderId of 0 matches a remote null and
        // clears the mark; 3 and 3 match, but 3 and 0 do not.
        fun norm(v: Long?): Long? = if (v == null || v == 0L) null else v
        return norm(local) == norm(remote)
    }
}
