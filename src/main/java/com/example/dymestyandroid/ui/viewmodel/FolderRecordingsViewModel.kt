/*
 * Backs the folder recordings screen, holding one FolderRecordingsUiState that every operation
 * updates through setState. Loading shows local database rows first, then optionally syncs the
 * cloud and reloads. Delete, rename, move, import and folder creation each run in viewModelScope,
 * change local storage and often the server, then call loadRecordings again with syncCloudFirst =
 * false. Remote content search and duration preloading are each tracked by a Job, and a new start
 * cancels the previous one, so only the latest run writes results. Download completions arriving
 * on a shared flow are patched into the list for as long as the ViewModel lives.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UserFileUpdateReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.data.sync.SyncService
import com.example.dymestyandroid.storage.FolderCatalogEvents
import com.example.dymestyandroid.storage.FolderCatalogRefreshKind
import com.example.dymestyandroid.storage.FolderLocalMutations
import com.example.dymestyandroid.storage.LanguagePrefs
import com.example.dymestyandroid.ui.DownloadManager
import com.example.dymestyandroid.ui.LocalAudioImportNaming
import com.example.dymestyandroid.ui.allocateUniqueImportedDisplayName
import com.example.dymestyandroid.ui.importLocalAudio
import com.example.dymestyandroid.ui.takePersistableRead
import com.example.dymestyandroid.ui.trimHistorySearchHitsForUi
import com.example.dymestyandroid.utils.ToastUtils
import com.google.gson.Gson
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds a Context for the whole ViewModel lifetime and uses it for the repository, sync service,
 * string resources and toasts.
 */
class FolderRecordingsViewModel(
    internal val context: Context
) : ViewModel() {

    /**
     * Left internal so helpers can read the current snapshot, but changes go through setState so
     * concurrent coroutines never overwrite each other.
     */
    internal val _uiState = MutableStateFlow(FolderRecordingsUiState())
    val uiState: StateFlow<FolderRecordingsUiState> = _uiState.asStateFlow()

    /**
     * No replay, so an effect emitted while nothing collects is lost; with a collector, up to 16
     * pending effects are buffered before emit suspends.
     */
    internal val _effects = MutableSharedFlow<FolderRecordingsEffect>(extraBufferCapacity = 16)
    val effects: SharedFlow<FolderRecordingsEffect> = _effects.asSharedFlow()

    internal val repo = RecordingRepository(context)
    internal val service = ApiProvider.service
    internal val syncService = SyncService(context)
    internal val gson = Gson()
    /**
     * Each of these jobs is cancelled before it is replaced, so at most one search and one preload
     * run at a time.
     */
    private var contentSearchJob: Job? = null
    private var durationPreloadJob: Job? = null

    init {
        // Lives as long as viewModelScope; every completed download id goes to patchRecording,
        // which ignores ids not in the current list.
        viewModelScope.launch {
            DownloadManager.downloadCompletedFlow.collect { recordingId ->
                patchRecording(recordingId)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        contentSearchJob?.cancel()
        durationPreloadJob?.cancel()
    }

    /**
     * MutableStateFlow.update retries on contention, so a transform can run more than once and
     * must only derive a copy from its receiver.
     */
    internal fun setState(transform: FolderRecordingsUiState.() -> FolderRecordingsUiState) {
        _uiState.update(transform)
    }

    internal fun showToast(message: String) {
        // Main.immediate runs the toast at once when already on the main thread and dispatches
        // otherwise, so IO-side callers can use it too.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            ToastUtils.showShort(context, message)
        }
    }

    internal suspend fun listFolderFromDb(uid: Int, folderName: String): List<RecordingEntity> {
        // Repository rows go through dedupeRecordingsById, so callers always get unique ids sorted
        // newest first.
        return dedupeRecordingsById(repo.listByFolder(uid, folderName))
    }

    internal fun applyDurationUpdate(updated: RecordingEntity) {
        // Replaces the item whose id matches; if none matches, the list is left unchanged rather
        // than growing.
        setState {
            copy(
                items = items.map {
                    if (it.id == updated.id) updated else it
                }
            )
        }
    }
    internal fun startDurationPreload() {
        durationPreloadJob?.cancel()
        // Takes a snapshot of the list at call time, so rows loaded later need another call; both
        // loadRecordings phases make that call after publishing items.
        val current = _uiState.value.items
        if (current.isEmpty()) return
        durationPreloadJob = viewModelScope.launch {
            withContext(Dispatchers.IO) {
                startDurationPreloadTask(current)
            }
        }
    }
    /**
     * Runs in two phases so the list appears from the local database before any network work. Only
     * the second phase syncs the cloud and then replaces the items again.
     */
    fun loadRecordings(uid: Int, folderName: String, syncCloudFirst: Boolean) {
        if (uid <= 0) {
            timber.log.Timber.tag("FolderRecordingsVM")
                .w("loadRecordings skipped: uid=$uid folder=$folderName syncCloudFirst=$syncCloudFirst")
            return
        }
        viewModelScope.launch {
            // Clears any earlier error so a stale message does not outlive a new load.
            setState { copy(loading = true, error = null) }

            try {
                val localItems = withContext(Dispatchers.IO) { localRecordings(uid, folderName) }
                timber.log.Timber.tag("FolderRecordingsVM")
                    .d("loadRecordings local uid=$uid folder=$folderName size=${localItems.size} syncCloudFirst=$syncCloudFirst")
                // Loading ends as soon as local rows are shown, even if a cloud sync is still to
                // come, so the spinner never waits on the network.
                setState { copy(loading = false, items = localItems) }
                startDurationPreload()

                if (!syncCloudFirst) {
                    setState { copy(loading = false) }
                    return@launch
                }

                // Both the sync and the reload run on IO; the reload picks up whatever the sync
                // wrote.
                withContext(Dispatchers.IO) { 
                    syncFolderItems(uid, folderName) 
                }
                val updatedItems = withContext(Dispatchers.IO) { updatedRecordings(uid, folderName) }
                timber.log.Timber.tag("FolderRecordingsVM")
                    .d("loadRecordings afterCloud uid=$uid folder=$folderName size=${updatedItems.size}")
                setState {
                    copy(
                        loading = false,
                        items = updatedItems
                    )
                }
                startDurationPreload()
            } catch (e: Exception) {
                timber.log.Timber.tag("FolderRecordingsVM").e(e, "%s", "loadRecordings failed")
                // Only isLoading and error change here, so rows published in the local phase stay
                // visible after a failed cloud sync.
                setState { copy(loading = false, error = e.message ?: "加载失败") }
            }
        }
    }

    fun refreshLocal(uid: Int, folderName: String) {
        if (uid <= 0) {
            timber.log.Timber.tag("FolderRecordingsVM").w("refreshLocal skipped: uid=$uid folder=$folderName")
            return
        }
        viewModelScope.launch {
            refreshLocalItems(uid, folderName)
        }
    }

    internal fun patchRecording(recordingId: Long) {
        viewModelScope.launch {
            val current = _uiState.value.items
            // Skips recordings the user is not currently viewing, which avoids IO work for
            // unrelated downloads.
            if (current.none { it.id == recordingId }) return@launch
            withContext(Dispatchers.IO) {
                patchRecordingData(recordingId)
            }
        }
    }

    fun onSearchQueryChanged(query: String) {
        setState { copy(searchQuery = query) }
    }

    fun onSearchTypeChanged(type: String) {
        // A fixed locale keeps the type code stable; under a Turkish locale "title" would
        // otherwise become "TİTLE".
        setState { copy(remoteSearchType = type.uppercase(Locale.US)) }
    }

    fun searchRemote(uid: Int, folderName: String) {
        // Cancelling first means a slower earlier request cannot overwrite hits for a newer query.
        contentSearchJob?.cancel()
        contentSearchJob = viewModelScope.launch {
            val query = _uiState.value.searchQuery.trim()
            // A blank query clears results instead of searching, and null hits mean no search is
            // active, as opposed to an empty result list.
            if (query.isBlank()) {
                setState { copy(remoteHits = null, remoteSearchLoading = false, remoteSearchError = null) }
                return@launch
            }
            if (uid <= 0) return@launch
            // Queries over 128 characters fail locally without a request; a 129-character query
            // yields empty hits plus the too-long message.
            if (query.length > 128) {
                setState {
                    copy(
                        remoteHits = emptyList(),
                        remoteSearchLoading = false,
                        remoteSearchError = context.getString(R.string.search_keyword_too_long)
                    )
                }
                return@launch
            }
            setState { copy(remoteSearchLoading = true) }
            try {
                val outcome = withContext(Dispatchers.IO) {
                    searchRemoteOutcome(folderName, uid, query)
                }
                // Throws if this job was cancelled during the IO call, so a superseded search
                // never reaches the state writes below.
                ensureActive()
                // The user may have typed while the request ran; the result is dropped and only
                // the spinner is cleared.
                if (_uiState.value.searchQuery.trim() != query) {
                    setState { copy(remoteSearchLoading = false) }
                    return@launch
                }
                if (outcome.succeeded) {
                    setState {
                        copy(
                            remoteHits = trimHistorySearchHitsForUi(outcome.hits),
                            remoteSearchLoading = false,
                            remoteSearchError = null
                        )
                    }
                } else {
                    setState {
                        copy(
                            remoteHits = emptyList(),
                            remoteSearchLoading = false,
                            remoteSearchError = outcome.errorMessage
                                ?: context.getString(R.string.common_request_failed)
                        )
                    }
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so cancellation propagates and a superseded search is not reported as a
                // request failure.
                throw cancellation
            } catch (e: Exception) {
                // Shows the failure only if it still belongs to the visible query.
                if (_uiState.value.searchQuery.trim() == query) {
                    setState {
                        copy(
                            remoteHits = emptyList(),
                            remoteSearchLoading = false,
                            remoteSearchError = context.getString(R.string.common_request_failed)
                        )
                    }
                } else {
                    setState { copy(remoteSearchLoading = false) }
                }
            }
        }
    }

    fun loadFolders(uid: Int, excludeFolder: String) {
        viewModelScope.launch {
            // Both the English literal and the localized name are excluded, so the recycle folder
            // stays hidden whatever the app language.
            val excluded = setOf("Recently Deleted", context.getString(R.string.file_recently_deleted))
            val folders = withContext(Dispatchers.IO) {
                loadFolderList(uid, excludeFolder, excluded)
            }
            setState { copy(folders = folders) }
        }
    }

    fun createFolder(uid: Int, folderName: String, onDone: (() -> Unit)? = null) {
        // Invalid uids and blank names return quietly; the name passed on is the trimmed one.
        if (uid <= 0 || folderName.isBlank()) return
        val trimmed = folderName.trim()
        viewModelScope.launch {
            createFolderInBackground(trimmed, uid, onDone)
        }
    }

    /**
     * Digit strings of length 10, or of any length other than 13 with a value below 1e12, are
     * taken as seconds and multiplied by 1000, so "1700000000" becomes 1700000000000 and "123"
     * becomes 123000, while 13-digit strings are kept as milliseconds. Other text must be an
     * ISO-8601 instant. Anything unparsable, including digit strings too long for a Long, yields
     * null.
     */
    internal fun parseFolderCreatedAtToMillis(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        return runCatching {
            when {
                value.all { it.isDigit() } -> {
                    var n = value.toLong()
                    if (value.length == 10 || (value.length != 13 && n < 1_000_000_000_000L)) n *= 1000L
                    n
                }
                else    -> {
                    val instant = java.time.Instant.parse(value)
                    instant.toEpochMilli()
                }
            }
        }.getOrNull()
    }

    fun deleteRecordings(uid: Int, folderName: String, selectedIds: Set<Long>) {
        // Remote deletion runs first and only for selected rows with a non-blank operationId; if
        // it fails, nothing is deleted locally and the user gets a toast.
        if (selectedIds.isEmpty()) return
        viewModelScope.launch {
            try {
                val selected = _uiState.value.items.filter { selectedIds.contains(it.id) }
                val operationIds = selected.mapNotNull { it.operationId?.takeIf(String::isNotBlank) }
                if (operationIds.isNotEmpty()) {
                    val ok = com.example.dymestyandroid.utils.ApiCallUtils.executeSilent(
                        apiCall = { removeRecordsOnServer(operationIds) },
                        onSuccess = { },
                        onError = { }
                    )
                    if (!ok) {
                        showToast(context.getString(R.string.common_request_failed))
                        return@launch
                    }
                }
                // The local delete gets the full selectedIds set, even ids no longer in the
                // visible list.
                withContext(Dispatchers.IO) { deleteRecordingsAndSync(selectedIds, uid, folderName) }
                // Marks the folder as changed and asks catalog listeners to refresh recording
                // counts.
                FolderLocalMutations.touchRecordingFolders(uid, listOf(folderName))
                FolderCatalogEvents.notify(FolderCatalogRefreshKind.RecordingCounts)
                showToast(context.getString(R.string.err_200))
                loadRecordings(uid, folderName, syncCloudFirst = false)
            } catch (e: Exception) {
                setState { copy(error = e.message ?: "删除失败") }
            }
        }
    }

    fun renameRecording(uid: Int, folderName: String, recording: RecordingEntity, newName: String) {
        viewModelScope.launch {
            try {
                // A blank new name keeps the old base name, and sanitizing runs before any
                // extension is added.
                val normalizedBase = sanitizeFileName(newName.trim().ifBlank { recording.fileName.substringBeforeLast('.') })
                var nextFileName = "$normalizedBase.m4a"
                var nextFilePath: String? = recording.filePath

                // With a local file, the real extension is kept and a free name is chosen on disk;
                // a rename that fails leaves the old path in place.
                if (!recording.filePath.isNullOrBlank()) {
                    val oldFile = File(recording.filePath)
                    if (oldFile.exists()) {
                        val extension = oldFile.extension.ifBlank { "m4a" }
                        val newFile = uniqueFileName(oldFile.parentFile, normalizedBase, extension, oldFile)
                        val renamed = withContext(Dispatchers.IO) { oldFile.renameTo(newFile) }
                        // Targeting the file's own path counts as success even though renameTo
                        // reports false.
                        if (renamed || newFile.absolutePath == oldFile.absolutePath) {
                            nextFileName = newFile.name
                            nextFilePath = newFile.absolutePath
                        }
                    }
                } else {
                    // Without a local file, the extension comes from originalName;
                    // substringAfterLast returns "m4a" when the name has no dot.
                    val fallbackExt = recording.originalName?.substringAfterLast('.', "m4a") ?: "m4a"
                    nextFileName = "$normalizedBase.$fallbackExt"
                }

                // The conflict check uses the final base, which may carry a suffix: "Meeting"
                // becomes "Meeting (1)" when Meeting.m4a already exists.
                val safeLocalBase = nextFileName.substringBeforeLast('.')
                val conflict = withContext(Dispatchers.IO) { hasRenameConflict(uid, recording, safeLocalBase) }
                if (conflict) {
                    val movedPath = nextFilePath
                    val originalPath = recording.filePath
                    if (movedPath != null && originalPath != null && movedPath != originalPath) {
                        withContext(Dispatchers.IO) { File(movedPath).renameTo(File(originalPath)) }
                    }
                    showToast(context.getString(R.string.file_recording_name_exists))
                    return@launch
                }

                withContext(Dispatchers.IO) { updateRecordingName(recording, safeLocalBase, nextFilePath) }

                // Only cloud-backed recordings are renamed remotely; a remote failure is silent
                // and does not undo the local rename.
                if (!recording.operationId.isNullOrBlank()) {
                    com.example.dymestyandroid.utils.ApiCallUtils.executeSilent(
                        apiCall = { renameRemote(recording, nextFileName) },
                        onSuccess = { },
                        onError = { }
                    )
                }
                showToast(context.getString(R.string.file_rename))
                loadRecordings(uid, folderName, syncCloudFirst = false)
            } catch (e: Exception) {
                setState { copy(error = e.message ?: "重命名失败") }
            }
        }
    }

    fun moveRecordings(uid: Int, currentFolder: String, targetFolder: String, selectedIds: Set<Long>) {
        if (selectedIds.isEmpty()) return
        viewModelScope.launch {
            moveRecordingsBody(targetFolder, selectedIds, uid, currentFolder)
        }
    }

    /** 将本地音频复制到应用目录并写入本地库，再刷新当前文件夹列表。 */
    fun importLocalAudio(uri: Uri, uid: Int, currentFolderName: String) {
        viewModelScope.launch {
            // Imports go to the normalized folder, but the reload below uses currentFolderName, so
            // an import while viewing "Unassigned" is stored under "Default".
            val targetFolder = normalizeImportTargetFolder(currentFolderName)
            timber.log.Timber.tag("FolderRecordingsVM").i(
                "importLocalAudio begin uri=$uri uid=$uid targetFolder=$targetFolder currentFolder=$currentFolderName"
            )
            if (uid <= 0) {
                timber.log.Timber.tag("FolderRecordingsVM").e(
                    "importLocalAudio aborted: invalid uid=$uid uri=$uri"
                )
                setState {
                    copy(error = context.getString(R.string.app_import_failed))
                }
                return@launch
            }
            // Persistable read permission is requested before the copy so the URI stays readable
            // later.
            context.contentResolver.takePersistableRead(uri)
            val copied = importLocalAudio(context, uri)
            if (copied == null) {
                timber.log.Timber.tag("FolderRecordingsVM").e(
                    "importLocalAudio copy failed uri=$uri uid=$uid"
                )
                setState {
                    copy(error = context.getString(R.string.app_import_failed))
                }
                return@launch
            }
            val (path, _, displayName) = copied
            val titleBase = LocalAudioImportNaming.displayName(context, displayName)
            // The title is made unique within the target folder before insertion.
            val title = allocateUniqueImportedDisplayName(repo, uid, targetFolder, titleBase)
            val selectedRecordingLanguage = LanguagePrefs.getSavedRecordingLanguage(context)
            // Insert failures are logged and become a null id, which ends in the generic import
            // error instead of a crash.
            val createdId = runCatching {
                withContext(Dispatchers.IO) {
                    insertImportedRecording(uid, title, targetFolder, path, selectedRecordingLanguage)
                }
            }.onFailure { t ->
                timber.log.Timber.tag("FolderRecordingsVM").e(
                    t, "%s", "importLocalAudio insert failed uri=$uri path=$path name=$title"
                )
            }.getOrNull()
            if (createdId == null) {
                setState {
                    copy(error = context.getString(R.string.app_import_failed))
                }
                return@launch
            }
            timber.log.Timber.tag("FolderRecordingsVM").i(
                "importLocalAudio inserted id=$createdId name=$title path=$path uid=$uid folder=$targetFolder"
            )
            FolderLocalMutations.touchRecordingFolders(uid, listOf(targetFolder))
            FolderCatalogEvents.notify(FolderCatalogRefreshKind.RecordingCounts)
            loadRecordings(uid, currentFolderName, syncCloudFirst = false)
        }
    }

    /**
     * "  Unassigned " and "" both map to "Default", while "Work " becomes "Work"; the "Unassigned"
     * match ignores case.
     */
    private fun normalizeImportTargetFolder(folderName: String): String {
        val trimmed = folderName.trim()
        if (trimmed.isBlank()) return "Default"
        if (trimmed.equals("Unassigned", ignoreCase = true)) return "Default"
        return trimmed
    }

    fun handleDownloadClick(uid: Int, folderName: String, rec: RecordingEntity) {
        val recId = rec.id
        // Download work is launched in viewModelScope, so it is cancelled if the ViewModel is
        // cleared.
        viewModelScope.launch {
            HandleDownloadClickAction(rec, this@FolderRecordingsViewModel, recId, uid).run()
        }
    }

    /**
     * VIP/PRO 优先使用降噪文件路径（完整 URL 直接返回，否则按该 key presign）；
     * 其余情况或降噪路径不可用时回退为默认 presign 地址。
     */
    internal suspend fun resolvePreferredDownloadUrl(uid: Int, operationId: String): String? {
        // Each network call is wrapped in runCatching, so a failed detail or tier lookup just
        // drops back to the default presign instead of throwing.
        val noisePath = runCatching { service.getFileDetail(operationId).handle() }
            .getOrNull()
            ?.data
            ?.noiseReductionFilePath
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val tier = runCatching { service.getUserRecordTime().handle().data?.tier }.getOrNull()
        val normalized = com.example.dymestyandroid.billing.MembershipState.normalizeTier(tier)
        // Only the normalized tiers VIP and PRO prefer the noise-reduced file.
        val preferNoise = normalized == "VIP" || normalized == "PRO"
        if (preferNoise && noisePath != null) {
            // Absolute URLs are returned unchanged; anything else is treated as a storage key to
            // presign.
            if (noisePath.startsWith("http://", ignoreCase = true) ||
                noisePath.startsWith("https://", ignoreCase = true)
            ) {
                return noisePath
            }
            val viaKey = runCatching {
                service.presignGet(uid, operationId, noisePath).handle().data?.url
            }.getOrNull()
            if (!viaKey.isNullOrBlank()) return viaKey
        }
        // Returns null when the default presign fails or its URL is blank, so callers must handle
        // the case where no URL exists.
        return runCatching {
            service.presignGet(uid, operationId).handle()
        }.getOrNull()?.data?.url?.takeIf { it.isNotBlank() }
    }

    private suspend fun refreshLocalItems(uid: Int, folderName: String) {
        val localItems = withContext(Dispatchers.IO) { listFolderFromDb(uid, folderName) }
        setState { copy(items = localItems) }
        startDurationPreload()
    }

    /** Re-reads one recording and patches it into the list. */
    private suspend fun patchRecordingData(recordingId: Long) {
        val fresh = repo.getById(recordingId) ?: return
        patchRecordingEntity(fresh)
    }

    internal fun patchRecordingUi(entity: RecordingEntity) {
        applyDurationUpdate(entity)
    }

    /** Folder names of uid for the move sheet, without [excludeFolder] and the [excluded] names. */
    private suspend fun loadFolderList(uid: Int, excludeFolder: String, excluded: Set<String>): List<String> =
        repo.listFolders(uid)
            .map { it.name }
            .filter { it != excludeFolder && it !in excluded }

    /** True when another recording of uid already carries [base] as its name. */
    private suspend fun hasRenameConflict(uid: Int, recording: RecordingEntity, base: String): Boolean =
        repo.listAll(uid).any { other ->
            other.id != recording.id && other.fileName.substringBeforeLast('.').equals(base, ignoreCase = true)
        }

    private suspend fun updateRecordingName(recording: RecordingEntity, base: String, filePath: String?) {
        repo.updateFileMeta(recording.id, base, filePath ?: recording.filePath, true)
    }

    private suspend fun renameRemote(recording: RecordingEntity, fileName: String) =
        service.updateFile(UserFileUpdateReq(operationId = recording.operationId.orEmpty(), filename = fileName))

    private suspend fun insertImportedRecording(
        uid: Int,
        title: String,
        folder: String,
        path: String,
        language: String,
    ): Long = repo.insertInitial(uid, folder, title, path, language)

    fun clearError() {
        setState { copy(error = null) }
    }

    /**
     * Keeps the first occurrence of each id, then sorts by createdAt and then id, both descending.
     * For [5 at t100, 3 at t200, 5 at t300], the t300 copy is dropped and the result is [3, 5].
     */
    internal fun dedupeRecordingsById(list: List<RecordingEntity>): List<RecordingEntity> {
        val seen = HashSet<Long>()
        val merged = ArrayList<RecordingEntity>(list.size)
        for (recording in list) {
            if (seen.add(recording.id)) {
                merged.add(recording)
            }
        }
        return merged.sortedWith(
            compareByDescending<RecordingEntity> { it.createdAt }.thenByDescending { it.id }
        )
    }

    private fun sanitizeFileName(name: String): String {
        // Each run of the characters \ / : * ? " < > | becomes one underscore, so "a//b:c" turns
        // into "a_b_c"; a name that is blank after trimming becomes "New Recording".
        return name.replace(Regex("""[\\/:*?"<>|]+"""), "_").trim().ifBlank { "New Recording" }
    }

    /**
     * Tries "base.ext", then "base (1).ext", "base (2).ext" and so on, accepting the first that
     * does not exist or is the file itself. Renaming to the current name therefore returns the
     * current file. Without any parent directory, the current file is returned as is.
     */
    private fun uniqueFileName(dir: File?, baseName: String, extension: String, current: File): File {
        val parent = dir ?: current.parentFile ?: return current
        var index = 0
        while (true) {
            val fileName = buildString {
                append(baseName)
                if (index == 0) append(".") else append(" (").append(index).append(").")
                append(extension)
            }
            val candidate = File(parent, fileName)
            if (!candidate.exists() || candidate.absolutePath == current.absolutePath) return candidate
            index++
        }
    }
}
