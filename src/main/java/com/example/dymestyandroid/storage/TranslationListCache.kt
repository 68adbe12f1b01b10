/*
 * Keeps a per-user copy of translation folders and translation history rows as Gson JSON strings
 * in a preferences DataStore, and merges that copy with lists fetched from the server. Each user
 * id gets its own folder key and history key, and every read and write ignores ids of zero or
 * below. Mutators such as removeHistories and updateHistoryById load the whole list, change it in
 * memory and save it back. The merge, filter and badge functions take plain lists and touch no
 * storage, so callers load, merge and then save.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first

/**
 * Local snapshot of translation folders and histories per user, stored as JSON in DataStore.
 * Merged with server responses.
 */
object TranslationListCache {
    private const val DS_NAME = "translation_list_cache"

    /**
     * All users share this single store and are separated only by the uid suffix in the keys built
     * below.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = DS_NAME)

    private val gson = Gson()

    // Sentinel folder id for the “orphan / no folder” tab.
    private const val UNASSIGNED_FOLDER_SENTINEL = -2L

    /**
     * Keys embed the uid, so uid 7 gives tr_folders_7 and tr_histories_7 and one user's lists are
     * never read under another uid.
     */
    internal fun foldersKey(uid: Long) = stringPreferencesKey("tr_folders_$uid")
    internal fun historiesKey(uid: Long) = stringPreferencesKey("tr_histories_$uid")

    /**
     * Overwrites the whole stored folder list for uid; a non-positive uid returns without writing
     * anything.
     */
    suspend fun saveFolders(ctx: Context, uid: Long, folders: List<TranslationFolderDto>) {
        if (uid <= 0L) return
        val json = gson.toJson(folders)
        ctx.dataStore.edit { prefs -> prefs[foldersKey(uid)] = json }
    }

    /**
     * Reads only the current snapshot via first(). A missing key, a JSON null and any parse error
     * all yield an empty list rather than an exception, so callers cannot tell an absent cache
     * from an unreadable one.
     */
    suspend fun loadFolders(ctx: Context, uid: Long): List<TranslationFolderDto> {
        if (uid <= 0L) return emptyList()
        val prefs = ctx.dataStore.data.first()
        val json = prefs[foldersKey(uid)] ?: return emptyList()
        return try {
            // The TypeToken keeps the generic List element type, so Gson builds
            // TranslationFolderDto objects rather than maps.
            val type = object : TypeToken<List<TranslationFolderDto>>() {}.type
            gson.fromJson<List<TranslationFolderDto>>(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Like loadFolders, but null when nothing was ever cached for uid (or the copy is unreadable),
     * so callers can tell an empty cached list from no cache.
     */
    suspend fun loadDiskFolders(ctx: Context, uid: Long): List<TranslationFolderDto>? {
        if (uid <= 0L) return null
        val json = ctx.dataStore.data.first()[foldersKey(uid)] ?: return null
        return try {
            val type = object : TypeToken<List<TranslationFolderDto>>() {}.type
            gson.fromJson<List<TranslationFolderDto>>(json, type)
        } catch (_: Exception) {
            null
        }
    }

    /** Server id of uid's Default translation folder as stored by the default-folder bootstrap. */
    suspend fun loadDefaultFolderId(ctx: Context, uid: Long): Long? {
        if (uid <= 0L) return null
        return TranslationPrefs.getTranslationDefaultFolderServerId(ctx, uid)
    }

    suspend fun saveHistories(ctx: Context, uid: Long, items: List<TranslationHistoryItemDto>) {
        if (uid <= 0L) return
        val json = gson.toJson(items)
        ctx.dataStore.edit { prefs -> prefs[historiesKey(uid)] = json }
    }

    /**
     * Same read path as loadFolders, applied to the history key.
     */
    suspend fun loadHistories(ctx: Context, uid: Long): List<TranslationHistoryItemDto> {
        if (uid <= 0L) return emptyList()
        val prefs = ctx.dataStore.data.first()
        val json = prefs[historiesKey(uid)] ?: return emptyList()
        return try {
            val type = object : TypeToken<List<TranslationHistoryItemDto>>() {}.type
            gson.fromJson<List<TranslationHistoryItemDto>>(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Deletes history rows whose id is in ids. The ids become a set so each row check is a hash
     * lookup, and an empty collection skips both the read and the write.
     */
    suspend fun removeHistories(ctx: Context, uid: Long, ids: Collection<Long>) {
        if (uid <= 0L || ids.isEmpty()) return
        val set = ids.toSet()
        val cur = loadHistories(ctx, uid)
        saveHistories(ctx, uid, cur.filter { it.id !in set })
    }

    suspend fun updateHistoryById(
        ctx: Context,
        uid: Long,
        id: Long,
        transform: (TranslationHistoryItemDto) -> TranslationHistoryItemDto,
    ) {
        // Applies transform to every row with this id. If no row matches, nothing is written.
        if (uid <= 0L || id <= 0L) return
        val cur = loadHistories(ctx, uid)
        var changed = false
        val next = cur.map { h ->
            if (h.id == id) {
                changed = true
                transform(h)
            } else {
                h
            }
        }
        // Skipping the save when nothing matched avoids a needless DataStore write.
        if (!changed) return
        saveHistories(ctx, uid, next)
    }

    /**
     * Removes the given folders and every history row filed in them, while rows with no folder are
     * always kept. Folders and histories are saved in two separate edits, folders first.
     */
    suspend fun removeFoldersAndHistoriesInFolders(ctx: Context, uid: Long, folderIds: Collection<Long>) {
        if (uid <= 0L || folderIds.isEmpty()) return
        val fids = folderIds.toSet()
        val folders = loadFolders(ctx, uid).filter { it.id !in fids }
        saveFolders(ctx, uid, folders)
        val h = loadHistories(ctx, uid).filter { row -> row.folderId == null || row.folderId !in fids }
        saveHistories(ctx, uid, h)
    }

    /**
     * Key used to merge folder rows: positive and negative ids as they are, id `0` only for the
     * Default folder (by name or code); any other row has no key and is skipped.
     */
    private fun translationFolderMergeKey(f: TranslationFolderDto): Long? {
        // Examples: id 5 keys as 5, id 0 named Default keys as 0, id 0 with any other name returns
        // null and is left out of the merge, and id -2 keys as -2.
        if (f.id > 0L) return f.id
        if (f.id == 0L) {
            val isDefault = f.folderName.equals("Default", ignoreCase = true) ||
                (f.folderCode?.equals("Default", ignoreCase = true) == true)
            return if (isDefault) 0L else null
        }
        if (f.id < 0L) {
            // Virtual / special rows (e.g. unassigned -2) keep their id.
            return f.id
        }
        return null
    }

    /**
     * Union of remote and local folder rows by merge key: remote rows win, local rows fill in keys
     * missing from [remote].
     */
    fun mergeFoldersRemoteWithLocal(
        local: List<TranslationFolderDto>,
        remote: List<TranslationFolderDto>,
    ): List<TranslationFolderDto> {
        // Because this is a LinkedHashMap, the result lists remote rows in remote order, followed
        // by local-only rows in local order.
        val byServerKey = LinkedHashMap<Long, TranslationFolderDto>()
        for (f in remote) {
            val k = translationFolderMergeKey(f) ?: continue
            byServerKey[k] = f
        }
        // Local rows only add keys the server did not send, so a local row with key 5 is ignored
        // when remote also has key 5.
        for (f in local) {
            val k = translationFolderMergeKey(f) ?: continue
            if (!byServerKey.containsKey(k)) {
                byServerKey[k] = f
            }
        }
        return byServerKey.values.toList()
    }

    /**
     * Full translations list: rows of [remoteAll] replace those of [localFull] by id, but keep the
     * already merged folderId while an offline folder move is pending. Rows only in [localFull] are kept.
     */
    fun mergeHistoriesRemoteFullPreferOnline(
        localFull: List<TranslationHistoryItemDto>,
        remoteAll: List<TranslationHistoryItemDto>,
    ): List<TranslationHistoryItemDto> {
        // This call comes first, with both lists, so the pending-move checks below see the move
        // state as that call leaves it.
        FolderLocalMutations.clearTranslationFolderMovesWhenEchoed(remoteAll, localFull)
        // Seeding the map with local rows keeps local-only ids and their positions, and remote
        // rows then overwrite by id.
        val m = LinkedHashMap<Long, TranslationHistoryItemDto>()
        for (row in localFull) {
            m[row.id] = row
        }
        for (row in remoteAll) {
            val prev = m[row.id]
            // Example: local row 9 is in folder 3 with a pending move and remote row 9 is in
            // folder 1, so the result takes the remote row but with folderId 3.
            if (prev != null && FolderLocalMutations.isPendingTranslationFolderMove(row.id)) {
                m[row.id] = row.copy(folderId = prev.folderId)
            } else {
                m[row.id] = row
            }
        }
        return m.values.toList()
    }

    /**
     * Full translations list: one row per entry of [remoteAll], except when an offline Move is pending,
     * which wins over the server’s [TranslationHistoryItemDto.folderId] wherever the id appears in [localFull].
     * Unlike [mergeHistoriesRemoteFullPreferOnline], rows present only in [localFull]
     * are **not** kept if they are missing from [remoteAll].
     */
    fun replaceHistoriesWithRemoteAuthority(
        localFull: List<TranslationHistoryItemDto>,
        remoteAll: List<TranslationHistoryItemDto>,
    ): List<TranslationHistoryItemDto> {
        FolderLocalMutations.clearTranslationFolderMovesWhenEchoed(remoteAll, localFull)
        // If local ids repeat, associateBy keeps the last row for each id.
        val localById = localFull.associateBy { it.id }
        // Output order and membership follow remoteAll exactly, and localFull only supplies
        // folderId for pending moves.
        return remoteAll.map { row ->
            val prev = localById[row.id]
            if (prev != null && FolderLocalMutations.isPendingTranslationFolderMove(row.id)) {
                row.copy(folderId = prev.folderId)
            } else {
                row
            }
        }
    }

    /**
     * For a given [folderScope], optionally drop local rows that belong to that folder but are no longer returned
     * by the server. Rows for other folders are always kept.
     *
     * When [mergeRootDefaultRowsForPurge] equals [folderScope], rows with no folder or folder `0` also count
     * as belonging to that scope.
     */
    fun mergeHistoriesOnlinePreferred(
        localFull: List<TranslationHistoryItemDto>,
        remoteSlice: List<TranslationHistoryItemDto>,
        /** `null` = full-library replace; otherwise a concrete folder bucket (e.g. [UNASSIGNED_FOLDER_SENTINEL], 0, or user folder id). */
        folderScope: Long?,
        purgeMissingInFolderScope: Boolean = true,
        mergeRootDefaultRowsForPurge: Long? = null,
    ): List<TranslationHistoryItemDto> {
        // With no scope the remote slice is taken as the whole library, and all local rows are
        // discarded.
        if (folderScope == null) {
            return remoteSlice
        }
        val remoteForBucket = remoteSlice
        val localAdjusted =
            if (!purgeMissingInFolderScope) {
                localFull
            } else {
                // Example: with scope 4, local rows 1 and 2 in folder 4, local row 3 in folder 6
                // and a remote slice holding row 1, row 2 is purged, row 3 stays, and remote row 1
                // then overwrites the local one.
                val remoteIdsInBucket = remoteForBucket.map { it.id }.toSet()
                localFull.filter { row ->
                    if (!inFolderScope(folderScope, mergeRootDefaultRowsForPurge, row)) {
                        true
                    } else {
                        row.id in remoteIdsInBucket
                    }
                }
            }
        val merged = LinkedHashMap<Long, TranslationHistoryItemDto>()
        // Local rows go in first, so remote rows replace them by id and new remote ids are
        // appended at the end.
        for (h in localAdjusted) merged[h.id] = h
        for (h in remoteForBucket) merged[h.id] = h
        return merged.values.toList()
    }

    /**
     * Decides whether a row counts toward the scope when purging. folderScope is non-null here
     * because mergeHistoriesOnlinePreferred returns early on null.
     */
    private fun inFolderScope(
        folderScope: Long?,
        mergeRootDefaultRowsForPurge: Long?,
        row: TranslationHistoryItemDto,
    ): Boolean {
        val s = folderScope!!
        // The sentinel scope matches rows with no folder or folder 0, the same rule
        // filterHistoriesForFolder uses.
        if (s == UNASSIGNED_FOLDER_SENTINEL) {
            return row.folderId == null || row.folderId == 0L
        }
        val root = mergeRootDefaultRowsForPurge
        // Unassigned rows belong to this scope only when the caller names this same folder as the
        // root Default; otherwise only exact folderId matches count.
        if (root != null && root == s && s != UNASSIGNED_FOLDER_SENTINEL) {
            return row.folderId == s || row.folderId == null || (row.folderId == 0L)
        }
        return row.folderId == s
    }

    /**
     * Album grid contents (offline). When [mergeRootDefaultRowsIntoThisFolderId] equals [folderId], rows stored
     * under that id and rows with [TranslationHistoryItemDto.folderId] unset or `0` are returned together.
     * The [UNASSIGNED_FOLDER_SENTINEL] bucket holds rows with no folder or folder `0`.
     */
    fun filterHistoriesForFolder(
        full: List<TranslationHistoryItemDto>,
        folderId: Long,
        mergeRootDefaultRowsIntoThisFolderId: Long? = null,
    ): List<TranslationHistoryItemDto> =
        when {
            // Example: folderId -2 returns rows with folderId null or 0; folderId 5 with merge id
            // 5 returns rows in 5 plus those orphans; folderId 5 with merge id null or 7 returns
            // only rows in 5.
            folderId == UNASSIGNED_FOLDER_SENTINEL ->
                full.filter { it.folderId == null || it.folderId == 0L }
            mergeRootDefaultRowsIntoThisFolderId != null && mergeRootDefaultRowsIntoThisFolderId == folderId
                && folderId != UNASSIGNED_FOLDER_SENTINEL ->
                full.filter {
                    it.folderId == folderId || it.folderId == null || it.folderId == 0L
                }
            else -> full.filter { it.folderId == folderId }
        }

    /**
     * Badge counts from a **full** translation list: [nullOrZeroCount] is rows with no folder or folderId `0`
     * (bucket [UNASSIGNED_FOLDER_SENTINEL] on the grid).
     */
    fun folderCountsFromHistoryList(list: List<TranslationHistoryItemDto>): Pair<Map<Long, Int>, Int> {
        // Example: folderIds [3, null, 3, 0, 8] give {3=2, 8=1} and an orphan count of 2.
        val byId = mutableMapOf<Long, Int>()
        var nullOrZero = 0
        for (h in list) {
            val f = h.folderId
            if (f == null || f == 0L) {
                nullOrZero++
            } else {
                byId[f] = (byId[f] ?: 0) + 1
            }
        }
        return byId to nullOrZero
    }

    /**
     * Which Default row should absorb orphan rows (null / 0) for sidebar badges: [prefsDefaultFolderId] if it is
     * one of the Default rows, otherwise the Default row with the smallest id.
     */
    fun resolveTranslationOrphanBadgeFolderId(
        sortedFolders: List<TranslationFolderDto>,
        prefsDefaultFolderId: Long?,
    ): Long? {
        // Only rows named Default qualify, and the id -2 row is excluded; the result is null when
        // none remain.
        val defaults = sortedFolders.filter { it.folderName.equals("Default", ignoreCase = true) && it.id != UNASSIGNED_FOLDER_SENTINEL }
        if (defaults.isEmpty()) return null
        // A stored preference wins only if it still names one of these Default rows; otherwise the
        // smallest id is chosen, so Default ids 12 and 4 with preference 99 give 4.
        prefsDefaultFolderId?.let { pref ->
            if (defaults.any { it.id == pref }) return pref
        }
        return defaults.minOfOrNull { it.id }
    }

    /**
     * Badge for one tile: explicit counts in [countByFolderId]; plus orphan rows when this tab is the
     * resolved orphan host, or the unassigned sentinel tab.
     */
    fun badgeCountForTranslationFolder(
        folder: TranslationFolderDto,
        countByFolderId: Map<Long, Int>,
        nullOrZeroCount: Int,
        orphanBadgeFolderId: Long?,
    ): Int {
        // Example: folder 4 named Default, with counts {4=3}, an orphan count of 2 and orphan host
        // 4, gives 5; the same folder with host 12 gives 3.
        val base = countByFolderId[folder.id] ?: 0
        val isOrphanHost =
            folder.folderName.equals("Default", ignoreCase = true) &&
                orphanBadgeFolderId != null &&
                folder.id == orphanBadgeFolderId
        return when {
            // The sentinel tab shows only the orphan count and ignores any explicit count stored
            // under its id.
            folder.id == UNASSIGNED_FOLDER_SENTINEL -> nullOrZeroCount
            isOrphanHost -> base + nullOrZeroCount
            else -> base
        }
    }
}
