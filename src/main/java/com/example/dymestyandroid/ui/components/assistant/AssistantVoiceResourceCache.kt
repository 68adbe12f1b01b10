/*
 * Keeps an in-memory cache for a voice resource picker: recording and translation folder lists,
 * per-folder recording items, and title and duration indexes keyed as "type|id" or
 * "type|op|operationId". Each public suspend loader takes the single mutex and first calls
 * ensureCacheMatchesUser, which may wipe everything through clear. It then either serves cached
 * values or rebuilds them on Dispatchers.IO from RecordingRepository, TranslationListCache,
 * TranslationCatalogSync and the API. Both folder lists are always rebuilt together and marked by
 * foldersLoaded. Translation files are paged 20 at a time, local cache first, and fetched pages
 * are merged back into the persisted per-user cache. The index lookups use ConcurrentHashMap and
 * take no lock.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiChatSelectedResourceResp
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.api.TranslationHistoryListReq
import com.example.dymestyandroid.api.TranslationPageResponse
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.data.recordings.listDisplayName
import com.example.dymestyandroid.storage.TranslationCatalogSync
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.TranslationPrefs
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.NetworkUtils
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Global in-memory cache for voice resource picker: folder lists, per-folder file lists,
 * and cloud id resolution for recordings (operationId -> server id).
 */
object AssistantVoiceResourceCache {
    /**
     * Folder name moved to the front of both folder lists; recordings compare it exactly,
     * translations ignore case.
     */
    private const val DefaultFolder = "Default"
    /**
     * Hidden from the recording folder list together with its localized label, and used as that
     * label when the string resource cannot be read.
     */
    private const val RecentlyDeletedEn = "Recently Deleted"
    /**
     * Sent as the API page size and used as the hasMore threshold, so a page or cached slice of
     * exactly 20 rows reports more.
     */
    private const val TRANSLATION_PAGE_SIZE = 20

    /**
     * Serializes the loaders so folder rebuilds and per-folder cache writes do not interleave; a
     * Mutex is not reentrant, so code holding it must not call another public loader that locks
     * it.
     */
    private val mutex = Mutex()

    /**
     * Set only after both folder lists have been assigned; reset by clear.
     */
    @Volatile
    internal var foldersLoaded: Boolean = false

    /**
     * Compared against the signed-in user in ensureCacheMatchesUser; zero means no owner is
     * recorded.
     */
    @Volatile internal var cachedUserId: Long = 0L

    /**
     * Volatile so that snapshot readers, which take no lock, see the latest list reference.
     */
    @Volatile internal var recordingFolders: List<VoiceResourceFolderItem> = emptyList()

    @Volatile internal var translationFolders: List<VoiceResourceFolderItem> = emptyList()

    /**
     * Title per resource, keyed by "type|id" and also by "type|op|operationId" when an operation
     * id exists.
     */
    private val titleIndex = ConcurrentHashMap<String, String>()
    /**
     * Uses the same key scheme as titleIndex and holds only positive durations.
     */
    private val durationIndex = ConcurrentHashMap<String, Long>()
    /**
     * Keyed by recordingFolderCacheKey; an entry stays until clear or until
     * syncRecordingFilesCloudIds overwrites it.
     */
    internal val recordingFilesByFolderKey = ConcurrentHashMap<String, List<VoiceResourcePickItem>>()
    /**
     * Read by mapRecordingPickItem; an operation id with no entry yields item id 0.
     */
    internal val cloudIdByOperationId = ConcurrentHashMap<String, Long>()

    /**
     * Returns the current list without locking or loading, so it is empty until a folder loader
     * has run.
     */
    fun recordingFoldersSnapshot(): List<VoiceResourceFolderItem> = recordingFolders

    fun translationFoldersSnapshot(): List<VoiceResourceFolderItem> = translationFolders

    /**
     * Null means the folder has not been cached yet, which differs from a cached empty list.
     */
    fun recordingFilesMemorySnapshot(folderName: String): List<VoiceResourcePickItem>? =
        recordingFilesByFolderKey[recordingFolderCacheKey(folderName)]

    /**
     * Later calls overwrite earlier titles. For example, a recording with id 0 and operation id
     * "abc" is stored under "recording|0" and "recording|op|abc".
     */
    fun rememberTitles(items: List<VoiceResourcePickItem>) {
        items.forEach { item ->
            titleIndex["${item.type}|${item.id}"] = item.title
            item.operationId?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let { op ->
                titleIndex["${item.type}|op|$op"] = item.title
            }
        }
    }

    /**
     * Skips resources whose trimmed title is blank, indexes by id only when the id is positive,
     * and trims the type before building keys.
     */
    fun rememberSelectedResourceTitles(items: List<AiChatSelectedResourceResp>) {
        items.forEach { resource ->
            val title = resource.title?.trim().orEmpty()
            if (title.isEmpty()) return@forEach
            val type = resource.type.trim()
            resource.id?.takeIf { it > 0L }?.let { id ->
                titleIndex["$type|$id"] = title
            }
            resource.operationId?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let { op ->
                titleIndex["$type|op|$op"] = title
            }
        }
    }

    /**
     * Takes the item's own duration, or else its recording's duration. Items with neither positive
     * are skipped, so an earlier stored value is kept.
     */
    fun rememberDurations(items: List<VoiceResourcePickItem>) {
        items.forEach { item ->
            val durationMs =
                item.durationMs?.takeIf { it > 0L }
                    ?: item.recording?.durationMs?.takeIf { it > 0L }
            if (durationMs == null) {
                return@forEach
            }
            durationIndex["${item.type}|${item.id}"] = durationMs
            item.operationId?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let { op ->
                durationIndex["${item.type}|op|$op"] = durationMs
            }
        }
    }

    /**
     * The result has one entry per resource, in input order. Without an operation id only
     * "type|id" is tried; with one, the operation key is tried first, then the id key, then a
     * "type#operationId" label. For example, an untitled translation with id 42 and no operation
     * id resolves to "translation#42".
     */
    fun resolveTitles(resources: List<RealtimeVoiceSelectedResource>): List<String> {
        if (resources.isEmpty()) return emptyList()
        return resources.map { resource ->
            val operationId = resource.operationId?.trim().orEmpty()
            if (operationId.isEmpty()) {
                titleIndex["${resource.type}|${resource.id}"]?.takeIf { it.isNotBlank() }
                    ?: "${resource.type}#${resource.id}"
            } else {
                titleIndex["${resource.type}|op|$operationId"]?.takeIf { it.isNotBlank() }
                    ?: titleIndex["${resource.type}|${resource.id}"]?.takeIf { it.isNotBlank() }
                    ?: "${resource.type}#$operationId"
            }
        }
    }

    /**
     * The operation-id key wins. The id key is tried only for a positive id, and null is returned
     * when neither key is indexed.
     */
    fun resolveDurationMs(resource: RealtimeVoiceSelectedResource): Long? {
        val operationId = resource.operationId?.trim().orEmpty()
        if (operationId.isNotEmpty()) {
            durationIndex["${resource.type}|op|$operationId"]?.let { return it }
        }
        return resource.id?.takeIf { it > 0L }?.let { id ->
            durationIndex["${resource.type}|$id"]
        }
    }

    /**
     * Warms the folder cache. Errors inside runCatching are swallowed, so a failed load leaves the
     * previous lists and flag in place and the next call retries; force reloads even when the
     * lists are already loaded.
     */
    suspend fun preload(context: Context, force: Boolean = false) {
        val appContext = context.applicationContext
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // Runs before the loaded check so that, after a clear, the folders are reloaded in
                // the same call.
                ensureCacheMatchesUser(appContext)
            }
            if (!foldersLoaded || force) {
                withContext(Dispatchers.IO) {
                    runCatching {
                        // Both lists are built before either is assigned, so a failure in the
                        // translation load leaves both old lists unchanged.
                        val recording = loadRecordingFoldersInternal(appContext)
                        val translation = loadTranslationFoldersInternal(appContext)
                        recordingFolders = recording
                        translationFolders = translation
                        foldersLoaded = true
                    }
                }
            }
        }
    }

    /**
     * Unlike preload, load errors propagate to the caller. Both lists are refreshed, but only the
     * recording list is returned.
     */
    suspend fun loadRecordingFolders(context: Context, force: Boolean = false): List<VoiceResourceFolderItem> =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            mutex.withLock {
                ensureCacheMatchesUser(appContext)
                if (force || !foldersLoaded) {
                    val recording = loadRecordingFoldersInternal(appContext)
                    val translation = loadTranslationFoldersInternal(appContext)
                    recordingFolders = recording
                    translationFolders = translation
                    foldersLoaded = true
                }
                recordingFolders
            }
        }

    /**
     * Mirrors loadRecordingFolders and returns the translation list; a call to either refreshes
     * both lists.
     */
    suspend fun loadTranslationFolders(context: Context, force: Boolean = false): List<VoiceResourceFolderItem> =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            mutex.withLock {
                ensureCacheMatchesUser(appContext)
                if (force || !foldersLoaded) {
                    val recording = loadRecordingFoldersInternal(appContext)
                    val translation = loadTranslationFoldersInternal(appContext)
                    recordingFolders = recording
                    translationFolders = translation
                    foldersLoaded = true
                }
                translationFolders
            }
        }

    /**
     * Local recordings first; served from the in-memory folder cache when present.
     */
    suspend fun loadRecordingFilesLocalFirst(
        context: Context,
        folderName: String,
        groupCode: String,
    ): List<VoiceResourcePickItem> = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        mutex.withLock {
            ensureCacheMatchesUser(appContext)
            val f = recordingFolderCacheKey(folderName)
            // A cached list is returned as it stands, even if recordings changed after it was
            // built.
            recordingFilesByFolderKey[f]?.let { return@withContext it }

            // A missing user or a non-positive id returns an empty list without caching it, so the
            // next call tries again.
            val user = UserPrefs.loadUser(appContext) ?: return@withContext emptyList()
            val uid = user.id.toInt()
            if (uid <= 0) return@withContext emptyList()

            // Only recordings that carry an operation id are listed, newest first.
            val localItems = loadUploadedLocals(appContext, uid, folderName).map { rec ->
                mapRecordingPickItem(rec)
            }
            // If loadUploadedLocals failed, the empty list is cached here and served until the
            // entry is rewritten or cleared.
            recordingFilesByFolderKey[f] = localItems
            localItems
        }
    }

    /**
     * Rebuilds the folder's items from local recordings with the known cloud ids and caches them.
     */
    suspend fun syncRecordingFilesCloudIds(
        context: Context,
        folderName: String,
        groupCode: String,
    ): List<VoiceResourcePickItem> = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        mutex.withLock {
            // Ignores any cached entry and rebuilds it, so item ids reflect cloudIdByOperationId
            // as it is at this moment.
            ensureCacheMatchesUser(appContext)
            val user = UserPrefs.loadUser(appContext) ?: return@withContext emptyList()
            val uid = user.id.toInt()
            if (uid <= 0) return@withContext emptyList()

            val items = loadUploadedLocals(appContext, uid, folderName).map { rec ->
                mapRecordingPickItem(rec)
            }
            recordingFilesByFolderKey[recordingFolderCacheKey(folderName)] = items
            items
        }
    }

    /**
     * Same as syncRecordingFilesCloudIds, so it always bypasses the cached folder entry.
     */
    suspend fun loadRecordingFilesInFolder(
        context: Context,
        folderName: String,
        groupCode: String,
    ): List<VoiceResourcePickItem> = syncRecordingFilesCloudIds(context, folderName, groupCode)

    /** First page from local cache/API; use [loadTranslationFilesNextPage] for more. */
    suspend fun loadTranslationFilesInitial(context: Context, folderId: Long): VoiceResourceFilesPage =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            mutex.withLock {
                ensureCacheMatchesUser(appContext)
                val uidL = UserPrefs.loadUser(appContext)?.id ?: 0L
                // Any local rows win over the network. The whole slice is returned, so it may hold
                // more than one page, and hasMore is true once it reaches 20 rows.
                val cached = loadLocalTranslationSlice(appContext, uidL, folderId)
                if (cached.isNotEmpty()) {
                    return@withLock VoiceResourceFilesPage(cached.toPickItems(), hasMore = cached.size >= TRANSLATION_PAGE_SIZE)
                }
                // The API is tried only when nothing is cached locally, the user id is positive
                // and a network is available.
                if (uidL > 0L && NetworkUtils.isNetworkAvailable(appContext)) {
                    val resp = fetchTranslationPage(folderId, 1)
                    val payload = resp?.data
                    val rows = payload?.records ?: emptyList()
                    if (resp?.code == 200 && rows.isNotEmpty()) {
                        // Merges the fetched rows into the user's full history cache, so the next
                        // initial load for this folder is served locally.
                        persistTranslationCache(appContext, uidL, rows)
                        return@withLock VoiceResourceFilesPage(
                            items = rows.toPickItems(),
                            hasMore = rows.size >= TRANSLATION_PAGE_SIZE,
                            remoteTotal = payload?.total ?: 0L,
                        )
                    }
                }
                // An empty, failed or offline first page ends with an empty result and no more
                // pages.
                VoiceResourceFilesPage(emptyList(), hasMore = false)
            }
        }

    suspend fun loadTranslationFilesNextPage(
        context: Context,
        folderId: Long,
        currentItems: List<VoiceResourcePickItem>,
        lastLoadedPage: Int,
        remoteTotal: Long,
    ): VoiceResourceFilesPage = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        mutex.withLock {
            ensureCacheMatchesUser(appContext)
            val uidL = UserPrefs.loadUser(appContext)?.id ?: 0L
            // When offline or signed out, the items already shown are returned unchanged and
            // paging stops.
            if (uidL <= 0L || !NetworkUtils.isNetworkAvailable(appContext)) {
                return@withLock VoiceResourceFilesPage(currentItems, hasMore = false, remoteTotal = remoteTotal)
            }
            // Pages are 1-based; the caller passes the last page it loaded, so after the initial
            // page it passes 1 and page 2 is requested.
            val nextPage = lastLoadedPage + 1
            val resp = fetchTranslationPage(folderId, nextPage)
            val payload = resp?.data
            val rows = payload?.records ?: emptyList()
            // A failed or empty page stops paging but keeps the current items and the best known
            // total.
            if (resp?.code != 200 || rows.isEmpty()) {
                return@withLock VoiceResourceFilesPage(
                    currentItems,
                    hasMore = false,
                    remoteTotal = payload?.total ?: remoteTotal,
                )
            }
            persistTranslationCache(appContext, uidL, rows)
            // distinctBy keeps the first occurrence, so an item already shown wins over a
            // duplicate from the new page.
            val merged = (currentItems + rows.toPickItems()).distinctBy { it.type to it.id }
            val total = payload?.total ?: remoteTotal
            // For example, with a total of 45, a merged size of 40 gives hasMore true, and 45
            // gives false.
            val hasMore = total != null && merged.size < total.toInt()
            VoiceResourceFilesPage(merged, hasMore = hasMore, remoteTotal = total)
        }
    }

    suspend fun loadTranslationFilesInFolder(context: Context, folderId: Long): List<VoiceResourcePickItem> =
        loadTranslationFilesInitial(context, folderId).items.ifEmpty {
            translationFilesCacheSlice(context, folderId)
        }

    /** Cache-only slice (no network). */
    suspend fun translationFilesCacheSlice(context: Context, folderId: Long): List<VoiceResourcePickItem> =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            // Unlike the other loaders, this path does not take the mutex.
            ensureCacheMatchesUser(appContext)
            val uidL = UserPrefs.loadUser(appContext)?.id ?: 0L
            loadLocalTranslationSlice(appContext, uidL, folderId).toPickItems()
        }

    /**
     * Takes no lock, so it can run while a loader holds the mutex; a loader that assigns folders
     * afterwards fills the cache again.
     */
    fun clear() {
        foldersLoaded = false
        cachedUserId = 0L
        recordingFolders = emptyList()
        translationFolders = emptyList()
        titleIndex.clear()
        durationIndex.clear()
        recordingFilesByFolderKey.clear()
        cloudIdByOperationId.clear()
    }

    /**
     * Without a valid user, state is cleared only when something is held. With a user, state is
     * cleared only when a non-zero cachedUserId differs from the current id.
     */
    internal suspend fun ensureCacheMatchesUser(appContext: Context) {
        val currentUid = UserPrefs.loadUser(appContext)?.id ?: 0L
        if (currentUid <= 0L) {
            if (foldersLoaded || recordingFolders.isNotEmpty() || translationFolders.isNotEmpty() || cachedUserId != 0L) {
                clear()
            }
            return
        }
        if (cachedUserId != 0L && cachedUserId != currentUid) {
            clear()
        }
        cachedUserId = currentUid
    }

    /**
     * For example, "Default" maps to "recording_folder|Default", the same string used as that
     * folder's item id in loadRecordingFoldersInternal.
     */
    internal fun recordingFolderCacheKey(folderName: String): String = "recording_folder|$folderName"

    internal suspend fun loadUploadedLocals(
        appContext: Context,
        uid: Int,
        folderName: String,
    ): List<RecordingEntity> = try {
        RecordingRepository(appContext)
            .listByFolder(uid, folderName)
            .filter { !it.operationId.isNullOrBlank() }
            .sortedByDescending { it.createdAt }
    } catch (e: Throwable) {
        VoiceRtcDiag.e("VoiceRtc", "load local recordings failed folder=$folderName: ${e.message}", e)
        emptyList()
    }

    internal fun mapRecordingPickItem(rec: RecordingEntity): VoiceResourcePickItem {
        val operationId = rec.operationId?.trim().orEmpty()
        // The operation id is trimmed before lookup, matching how the item's operationId is
        // stored.
        val cloudId = cloudIdByOperationId[operationId] ?: 0L
        // For example, a recording with a blank display name and cloud id 17 is titled
        // "recording#17".
        val display = rec.listDisplayName().ifBlank {
            if (cloudId > 0L) "recording#$cloudId" else "recording"
        }
        return VoiceResourcePickItem(
            type = "recording",
            id = cloudId,
            title = display,
            operationId = operationId.takeIf { it.isNotEmpty() },
            durationMs = rec.durationMs?.takeIf { it > 0L },
            recording = rec,
        )
    }

    internal suspend fun loadLocalTranslationSlice(appContext: Context, uidL: Long, folderId: Long): List<TranslationHistoryItemDto> {
        val allCached = TranslationListCache.loadHistories(appContext, uidL)
        // folderId -2 selects histories without a folder (null or 0).
        val restoredDefaultId = TranslationPrefs.getTranslationDefaultFolderServerId(appContext, uidL)
            ?.takeIf { it == folderId && folderId != -2L }
        val cached = if (folderId == -2L) {
            allCached.filter { it.folderId == null || it.folderId == 0L }
        } else {
            TranslationListCache.filterHistoriesForFolder(allCached, folderId, restoredDefaultId)
        }
        // Rows are returned one per id, newest id first.
        return dedupeTranslationRows(cached)
    }

    internal suspend fun fetchTranslationPage(
        folderId: Long,
        pageNum: Int,
    ): ApiResponse<TranslationPageResponse<TranslationHistoryItemDto>>? =
        runCatching {
            // Any thrown error and any response code other than 200 both yield null; folder -2 is
            // sent as a null folderId.
            handle(
                ApiProvider.service.listTranslationHistories(
                    TranslationHistoryListReq(
                        pageNum = pageNum,
                        pageSize = TRANSLATION_PAGE_SIZE,
                        folderId = folderId.takeIf { it != -2L },
                    ),
                ),
            )
        }.getOrNull()?.takeIf { it.code == 200 }

    internal suspend fun persistTranslationCache(
        appContext: Context,
        uidL: Long,
        folderSlice: List<TranslationHistoryItemDto>,
    ) {
        // Nothing is stored for a non-positive user id.
        if (uidL <= 0L) return
        val mergedById = LinkedHashMap<Long, TranslationHistoryItemDto>()
        // Existing rows are inserted first and fetched rows then replace them by id. A replaced id
        // keeps its original position, and new ids are appended.
        TranslationListCache.loadHistories(appContext, uidL).forEach { mergedById[it.id] = it }
        folderSlice.forEach { mergedById[it.id] = it }
        TranslationListCache.saveHistories(appContext, uidL, mergedById.values.toList())
    }

    /**
     * Keeps the first row per id, then orders by id descending.
     */
    internal fun dedupeTranslationRows(rows: List<TranslationHistoryItemDto>): List<TranslationHistoryItemDto> =
        rows.distinctBy { it.id }.sortedByDescending { it.id }

    internal fun List<TranslationHistoryItemDto>.toPickItems(): List<VoiceResourcePickItem> =
        map { dto ->
            VoiceResourcePickItem(
                type = "translation",
                id = dto.id,
                title = dto.fileName?.takeIf { it.isNotBlank() } ?: "translation#${dto.id}",
                operationId = dto.operationId?.trim()?.takeIf { it.isNotEmpty() },
                translation = dto,
            )
        }

    internal suspend fun loadRecordingFoldersInternal(appContext: Context): List<VoiceResourceFolderItem> {
        val user = UserPrefs.loadUser(appContext) ?: return emptyList()
        val uid = user.id.toInt()
        if (uid <= 0) return emptyList()

        val repo = RecordingRepository(appContext)
        // System folders are ensured before listing, so the Default folder row exists even for a
        // new user.
        repo.ensureSystemFolders(uid)
        if (NetworkUtils.isNetworkAvailable(appContext)) {
            // A failed server sync is logged and the local folder rows are still listed.
            try {
                repo.syncFoldersFromServer(uid)
            } catch (e: Throwable) {
                VoiceRtcDiag.e(
                    "VoiceRtc",
                    "recording folder meta sync failed uid=$uid: ${e.message}",
                    e,
                )
            }
        }
        val rows = repo.listFolders(uid)
        val liveCountByName = repo.countAllFolders(uid)
        val recentlyDeletedLabel =
            runCatching { appContext.getString(R.string.file_recently_deleted) }.getOrDefault(RecentlyDeletedEn)
        val visibleRows = rows
            .filterNot { it.name == RecentlyDeletedEn || it.name == recentlyDeletedLabel }
        val defaultRows = visibleRows.filter { it.name == DefaultFolder }
        // Default comes first; the rest are ordered by creation time, and ties are ordered by
        // name.
        val nonDefaultRows = visibleRows
            .filter { it.name != DefaultFolder }
            .sortedWith(compareBy<FolderEntity> { it.serverCreatedAt }.thenBy { it.name })
        val ordered = defaultRows + nonDefaultRows

        val mapped = ordered.map { folder ->
            VoiceResourceFolderItem(
                key = "recording_folder|${folder.name}",
                title = folder.name,
                count = repo.badgeCountForFolder(uid, folder, liveCountByName),
                recordingFolderName = folder.name,
                recordingGroupCode = folder.groupCode,
            )
        }
        // These values feed only the diagnostic log line below.
        val defaultBadge = mapped.firstOrNull { it.title == DefaultFolder }?.count
        val defaultLocalCount = liveCountByName[DefaultFolder] ?: 0
        val defaultServerFileCount = rows.firstOrNull { it.name == DefaultFolder }?.fileCount ?: 0L
        VoiceRtcDiag.i(
            "VoiceRtc",
            "voice resource recording folders uid=$uid count=${mapped.size} " +
                "defaultBadge=$defaultBadge defaultLocal=$defaultLocalCount defaultServerFileCount=$defaultServerFileCount",
        )
        return mapped
    }

    internal suspend fun loadTranslationFoldersInternal(appContext: Context): List<VoiceResourceFolderItem> {
        val user = UserPrefs.loadUser(appContext) ?: return emptyList()
        val uid = user.id
        if (uid <= 0L) return emptyList()

        // Refreshes folders and histories and returns the per-folder counts, the count of
        // histories with no folder and the merged history list.
        val sync = TranslationCatalogSync.refreshFoldersAndHistoriesForBadges(appContext, uid)
        val restoredDefaultId = TranslationPrefs.getTranslationDefaultFolderServerId(appContext, uid)
        val sortedFolders = sortTranslationFolders(sync.folders)
        // Chooses which folder's badge also counts the histories that have no folder.
        val orphanBadgeFolderId = TranslationListCache.resolveTranslationOrphanBadgeFolderId(
            sortedFolders,
            restoredDefaultId,
        )
        val mapped = sortedFolders.map { folder ->
            VoiceResourceFolderItem(
                key = "translation_folder|${folder.id}",
                title = folder.folderName.takeIf { it.isNotBlank() } ?: "folder#${folder.id}",
                count = TranslationListCache.badgeCountForTranslationFolder(
                    folder = folder,
                    countByFolderId = sync.countByFolderId,
                    nullOrZeroCount = sync.nullOrZeroFolderCount,
                    orphanBadgeFolderId = orphanBadgeFolderId,
                ),
                translationFolderId = folder.id,
            )
        }
        VoiceRtcDiag.i(
            "VoiceRtc",
            "voice resource translation folders uid=$uid count=${mapped.size} " +
                "histories=${sync.mergedHistories.size} orphanFolderCount=${sync.nullOrZeroFolderCount} " +
                "orphanBadgeFolderId=$orphanBadgeFolderId",
        )
        return mapped
    }

    private fun sortTranslationFolders(folders: List<TranslationFolderDto>): List<TranslationFolderDto> {
        // Default comes first in any letter case; the others are ordered by creation time, then by
        // id.
        val defaultRows = folders.filter { it.folderName.equals(DefaultFolder, ignoreCase = true) }
        val others = folders
            .filterNot { it.folderName.equals(DefaultFolder, ignoreCase = true) }
            .sortedWith(
                compareBy<TranslationFolderDto> { translationFolderCreatedAtMillis(it) }.thenBy { it.id },
            )
        return defaultRows + others
    }

    /**
     * Converts createdAt to epoch milliseconds for sorting; empty or unparsable values give
     * Long.MAX_VALUE, so those folders sort last.
     */
    internal fun translationFolderCreatedAtMillis(folder: TranslationFolderDto): Long {
        val raw = folder.createdAt?.trim().orEmpty()
        if (raw.isEmpty()) return Long.MAX_VALUE
        if (raw.all { it.isDigit() }) {
            val n = raw.toLongOrNull() ?: return Long.MAX_VALUE
            return when {
                // A 10-digit value is read as seconds, so "1234567890" becomes 1234567890000.
                raw.length == 10 -> n * 1000L
                // A 13-digit value, or any value of at least 10^12, is read as milliseconds. Every
                // other numeric value is below 10^12, so multiplying it by 1000 cannot overflow a
                // Long.
                raw.length == 13 || n >= 1_000_000_000_000L -> n
                else -> n * 1000L
            }
        }
        // Non-numeric text is parsed as an ISO-8601 instant; a value that does not parse sorts
        // last.
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrDefault(Long.MAX_VALUE)
    }
}
