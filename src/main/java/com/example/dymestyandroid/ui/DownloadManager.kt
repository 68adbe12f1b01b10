/*
 * Tracks cloud downloads for recordings and translations in one map keyed by content kind and id,
 * and guards that map by synchronizing on mutex. Public calls such as startDownload,
 * pauseDownload, resumeDownload and cancelDownload change a task's state under that lock. After
 * each change the filtered list is republished to taskListFlow and written as JSON to
 * SharedPreferences. The transfer runs in a coroutine launched by runDownload, which reports back
 * through updateDestPath, updateProgress and setFailed, while the completion handlers remove the
 * task and emit on the completion flows. init must be called first, because it supplies the
 * context and reloads saved tasks.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.diag.ClickAlignLog
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * 下载管理器。进度、暂停/继续/取消；任务状态持久化，重启后可继续。
 */
object DownloadManager {

    private const val TAG = "DownloadManager"
    private const val DOWNLOAD_TO_PLAY_TAG = "DownloadToPlay"
    private const val PREF_NAME = "download_manager"
    private const val KEY_TASKS_JSON = "tasks_json"

    /**
     * Identifies a task; the same id under Recording and under Translation gives two separate
     * tasks.
     */
    internal data class TaskKey(val kind: DownloadContentKind, val id: Long)

    private var appContext: Context? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope or its siblings;
     * Main.immediate runs launched work at once when the caller is already on the main thread.
     */
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Used only as a lock object: reads and writes of tasks go through synchronized on it. JVM
     * monitors are reentrant, so emitTaskList, which locks again through currentTaskList, may be
     * called while the lock is held.
     */
    internal val mutex = AtomicReference(Unit)
    /**
     * Completed and cancelled tasks are removed, so in practice only Downloading, Paused and
     * Failed entries stay here.
     */
    internal val tasks = mutableMapOf<TaskKey, TaskEntry>()

    /** 下载列表：进度/状态，供界面订阅。 */
    private val _taskListFlow = MutableStateFlow<List<DownloadTaskInfo>>(emptyList())
    val taskListFlow: StateFlow<List<DownloadTaskInfo>> = _taskListFlow.asStateFlow()

    /** 云录音文件下载完成(recordingId)。 */
    internal val _downloadCompletedFlow = MutableSharedFlow<Long>(extraBufferCapacity = 8)
    /**
     * extraBufferCapacity 8 lets emit return without suspending while up to 8 recording ids wait
     * for slow collectors.
     */
    val downloadCompletedFlow: SharedFlow<Long> = _downloadCompletedFlow.asSharedFlow()
    /** 下载完成事件。 */
    internal val _downloadCompletedEventFlow = MutableSharedFlow<DownloadCompletedEvent>(extraBufferCapacity = 8)
    /**
     * Carries kind and file path, so subscribers can tell recording and translation completions
     * apart; downloadCompletedFlow only ever gets recording ids.
     */
    val downloadCompletedEventFlow: SharedFlow<DownloadCompletedEvent> = _downloadCompletedEventFlow.asSharedFlow()

    /**
     * Only the first call has any effect; later calls return early and do not reload persisted
     * tasks. The application context is kept so no Activity is held.
     */
    fun init(context: Context) {
        if (appContext != null) return
        appContext = context.applicationContext
        loadPersistedTasks()
    }

    /**
     * Throws IllegalStateException before init; runDownload and hydrateRecordingAfterDownload
     * depend on it.
     */
    internal fun requireContext(): Context =
        appContext ?: error("DownloadManager.init() not called")

    private fun key(kind: DownloadContentKind, id: Long): TaskKey = TaskKey(kind, id)

    /**
     * Records a download click event and does nothing before init. A blank error is dropped, and a
     * long one is cut to its first 160 characters.
     */
    internal fun logDownloadAction(
        action: String,
        recordingId: Long,
        result: Int? = 1,
        source: String = "download_manager",
        error: String? = null,
        kind: DownloadContentKind = DownloadContentKind.Recording,
    ) {
        val ctx = appContext ?: return
        val extra = mutableMapOf<String, String>()
        extra["recording_id"] = recordingId.toString()
        extra["source"] = source
        extra["kind"] = kind.name
        error?.takeIf { it.isNotBlank() }?.let { extra["error"] = it.take(160) }
        ClickAlignLog.record(
            context = ctx,
            action = action,
            page = "DownloadListViewController",
            result = result,
            ext = extra,
        )
    }

    /** 添加尚无 URL 的下载中占位任务：与 startDownload 共用 mutex。 */
    fun ensureDownloadingPlaceholder(
        recordingId: Long,
        kind: DownloadContentKind = DownloadContentKind.Recording,
        displayTitle: String? = null,
    ) {
        // A Downloading or Paused task is left as it is. A Failed task is dropped and replaced, so
        // a retry starts from zero bytes. The placeholder's empty URL is what startDownload later
        // treats as its cue to fill in the URL and launch.
        val k = key(kind, recordingId)
        synchronized(mutex) {
            val existing = tasks[k]
            when (existing?.info?.state) {
                DownloadState.Downloading -> return
                DownloadState.Paused -> return
                DownloadState.Failed -> removeTask(k)
                else -> {}
            }
            val info = DownloadTaskInfo(
                recordingId = recordingId,
                remoteURL = "",
                progress = 0f,
                state = DownloadState.Downloading,
                totalBytesWritten = 0L,
                totalBytesExpected = 0L,
                kind = kind,
                displayTitle = displayTitle,
            )
            tasks[k] = TaskEntry(info = info)
            emitTaskList()
            persistTasks()
        }
    }

    /** 将占位更新为真实 URL 并开始传输。 */
    fun attachUrlAndStart(
        recordingId: Long,
        remoteURL: String,
        kind: DownloadContentKind = DownloadContentKind.Recording,
        displayTitle: String? = null,
    ) {
        startDownload(recordingId, remoteURL, kind, displayTitle)
    }

    /** 开始下载；已暂停的任务只补全 URL，不会继续。 */
    fun startDownload(
        recordingId: Long,
        remoteURL: String,
        kind: DownloadContentKind = DownloadContentKind.Recording,
        displayTitle: String? = null,
    ) {
        val k = key(kind, recordingId)
        // Decides under the lock whether a launch is needed; runDownload itself is called only
        // after the lock is released.
        val needsLaunch = synchronized(mutex) {
            val existing = tasks[k]
            when {
                existing?.info?.state == DownloadState.Downloading -> {
                    // A running task that already has a URL is a duplicate request and launches
                    // nothing; only a placeholder with a blank URL gets the new URL and a launch.
                    // Example: ensureDownloadingPlaceholder(7) followed by startDownload(7, url)
                    // takes this branch and yields true.
                    if (existing.info.remoteURL.isBlank() && remoteURL.isNotBlank()) {
                        existing.info = existing.info.copy(
                            remoteURL = remoteURL,
                            displayTitle = displayTitle ?: existing.info.displayTitle,
                        )
                        emitTaskList()
                        persistTasks()
                        true
                    } else {
                        false
                    }
                }
                // A paused task never restarts here, even when its URL is filled in;
                // resumeDownload must be called to continue it.
                existing?.info?.state == DownloadState.Paused -> {
                    if (remoteURL.isNotBlank() && existing.info.remoteURL.isBlank()) {
                        existing.info = existing.info.copy(
                            remoteURL = remoteURL,
                            displayTitle = displayTitle ?: existing.info.displayTitle,
                        )
                        emitTaskList()
                        persistTasks()
                    }
                    // Returns from startDownload itself, skipping the needsLaunch check below.
                    return
                }
                else -> {
                    // With no task or a Failed one, a fresh entry replaces it, so bytes written
                    // before a failure are not reused here.
                    if (existing?.info?.state == DownloadState.Failed) {
                        removeTask(k)
                    }
                    val info = DownloadTaskInfo(
                        recordingId = recordingId,
                        remoteURL = remoteURL,
                        progress = 0f,
                        state = DownloadState.Downloading,
                        totalBytesWritten = 0L,
                        totalBytesExpected = 0L,
                        kind = kind,
                        displayTitle = displayTitle,
                    )
                    tasks[k] = TaskEntry(info = info)
                    emitTaskList()
                    persistTasks()
                    true
                }
            }
        }
        if (needsLaunch) runDownload(kind, recordingId)
    }

    /** 暂停：保留目标路径与已写入字节数。 */
    fun pauseDownload(recordingId: Long, kind: DownloadContentKind = DownloadContentKind.Recording) {
        val k = key(kind, recordingId)
        // The job is cancelled only after the lock is released. By then the state is already
        // Paused, so updateProgress ignores any progress reports from the cancelled coroutine.
        var jobToCancel: Job?
        var destPathForSync: String? = null
        synchronized(mutex) {
            val entry = tasks[k] ?: return
            jobToCancel = entry.job
            entry.job = null
            destPathForSync = entry.info.destPath
            // Only the state changes; progress and byte counts are kept as the resume point.
            entry.info = entry.info.copy(
                progress = entry.info.progress,
                state = DownloadState.Paused,
                totalBytesWritten = entry.info.totalBytesWritten,
                totalBytesExpected = entry.info.totalBytesExpected,
            )
            emitTaskList()
            persistTasks()
        }
        logDownloadAction("record_cloud_download_pause", recordingId, kind = kind)
        jobToCancel?.cancel()
        // Reads the .part length once, right after cancel; Job.cancel does not wait for the
        // coroutine to finish.
        syncPausedBytesFromPart(k, destPathForSync)
    }

    /** 暂停后将内存中的 totalBytesWritten 与 .part 文件长度对齐。 */
    private fun syncPausedBytesFromPart(k: TaskKey, destPath: String?) {
        // Without a recorded path or a .part file beside it, the in-memory byte count is kept.
        val path = destPath?.takeIf { it.isNotBlank() } ?: return
        val part = File("$path.part")
        if (!part.isFile) return
        val actual = part.length().coerceAtLeast(0L)
        synchronized(mutex) {
            val entry = tasks[k] ?: return
            // The task may have been resumed or removed between the file read and this lock; in
            // that case the count is left alone.
            if (entry.info.state != DownloadState.Paused) return
            if (entry.info.totalBytesWritten == actual) return
            val exp = entry.info.totalBytesExpected
            // Example: a 300-byte part with 1200 bytes expected gives progress 0.25; with no
            // expected size the old progress is kept.
            val progress = if (exp > 0L) {
                (actual.toFloat() / exp.toFloat()).coerceIn(0f, 1f)
            } else {
                entry.info.progress
            }
            Timber.tag(TAG).d(
                "pause sync bytes: kind=${k.kind} id=${k.id} mem=${entry.info.totalBytesWritten} part=$actual",
            )
            entry.info = entry.info.copy(
                progress = progress,
                totalBytesWritten = actual,
            )
            emitTaskList()
            persistTasks()
        }
    }

    /** 继续：以已写入字节数作为续传起点。 */
    fun resumeDownload(recordingId: Long, kind: DownloadContentKind = DownloadContentKind.Recording) {
        val k = key(kind, recordingId)
        val start: Long
        synchronized(mutex) {
            val entry = tasks[k] ?: return
            // Failed tasks also resume from their saved byte count, whereas startDownload restarts
            // them from zero.
            if (entry.info.state != DownloadState.Paused && entry.info.state != DownloadState.Failed) return
            // Example: a task paused at 4096 bytes resumes with startByte 4096.
            start = entry.info.totalBytesWritten
            entry.info = entry.info.copy(state = DownloadState.Downloading)
            entry.job = null
            emitTaskList()
            persistTasks()
        }
        logDownloadAction("record_cloud_download_resume", recordingId, kind = kind)
        runDownload(kind, recordingId, startByte = start)
    }

    /**
     * @param startByte 续传起始字节。
     */
    private fun runDownload(kind: DownloadContentKind, recordingId: Long, startByte: Long = 0L) {
        // Takes the URL and destination under the lock, so the coroutine works from fixed values;
        // a missing task launches nothing.
        val ctx = requireContext()
        val k = key(kind, recordingId)
        val remoteURL: String
        val destPath: String?
        synchronized(mutex) {
            val entry = tasks[k] ?: return
            remoteURL = entry.info.remoteURL
            destPath = entry.info.destPath?.takeIf { it.isNotBlank() }
        }
        // runDownloadJob performs the transfer. The returned job is attached to the task so that
        // pause and cancel can stop it; if the task was removed in the meantime, the job is simply
        // not stored.
        val job = scope.launch {
            runDownloadJob(kind, recordingId, ctx, remoteURL, startByte, destPath)
        }
        synchronized(mutex) {
            tasks[k]?.job = job
        }
    }

    /**
     * Called once the target path is known; returning early on an unchanged path avoids a
     * redundant list emit and preferences write.
     */
    internal fun updateDestPath(kind: DownloadContentKind, recordingId: Long, path: String) {
        val k = key(kind, recordingId)
        synchronized(mutex) {
            val entry = tasks[k] ?: return
            if (entry.info.destPath == path) return
            entry.info = entry.info.copy(destPath = path)
            emitTaskList()
            persistTasks()
        }
    }

    /**
     * Ignores reports once the task is no longer Downloading, so a paused or failed task keeps its
     * counts. Example: written 512 of total 2048 gives 0.25, and total 0 for an unknown size gives
     * 0. Each call also rewrites the whole persisted list.
     */
    internal suspend fun updateProgress(kind: DownloadContentKind, recordingId: Long, written: Long, total: Long) {
        val k = key(kind, recordingId)
        synchronized(mutex) {
            val entry = tasks[k] ?: return
            if (entry.info.state != DownloadState.Downloading) return
            val progress = if (total > 0L) (written.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
            entry.info = entry.info.copy(
                progress = progress,
                state = DownloadState.Downloading,
                totalBytesWritten = written,
                totalBytesExpected = total,
            )
            emitTaskList()
            persistTasks()
        }
    }

    /**
     * Byte counts are kept, so resumeDownload can continue from them; the job reference is
     * cleared.
     */
    internal suspend fun setFailed(kind: DownloadContentKind, recordingId: Long, errorMessage: String?) {
        val k = key(kind, recordingId)
        synchronized(mutex) {
            val entry = tasks[k] ?: return
            entry.job = null
            entry.info = entry.info.copy(state = DownloadState.Failed, errorMessage = errorMessage)
            emitTaskList()
            persistTasks()
        }
    }

    /** 取消：结束任务并清理。 */
    fun cancelDownload(recordingId: Long, kind: DownloadContentKind = DownloadContentKind.Recording) {
        // The log happens before the task lookup, so it is recorded even when no such task exists.
        logDownloadAction("record_cloud_download_cancel", recordingId, kind = kind)
        val k = key(kind, recordingId)
        // Removal runs inside a scope coroutine. With Main.immediate it happens at once when
        // called on the main thread; otherwise it happens when the main thread gets to it.
        scope.launch {
            synchronized(mutex) {
                val entry = tasks[k] ?: return@launch
                entry.job?.cancel()
                removeTask(k)
                emitTaskList()
                persistTasks()
            }
        }
    }

    /**
     * 仅当任务尚无 remoteURL 时才取消并移除占位任务。
     */
    fun cancelPlaceholderIfNoUrl(recordingId: Long, kind: DownloadContentKind = DownloadContentKind.Recording): Boolean {
        // Returns true only when a URL-less placeholder was removed; a task that already has a URL
        // is left untouched and false is returned.
        val k = key(kind, recordingId)
        synchronized(mutex) {
            val entry = tasks[k] ?: return false
            if (entry.info.remoteURL.isNotBlank()) return false
            entry.job?.cancel()
            removeTask(k)
            emitTaskList()
            persistTasks()
        }
        logDownloadAction("record_cloud_download_cancel", recordingId, source = "placeholder_only", kind = kind)
        return true
    }

    /**
     * Null for a missing or Failed task.
     */
    fun progress(recordingId: Long, kind: DownloadContentKind = DownloadContentKind.Recording): Float? {
        return synchronized(mutex) {
            val info = tasks[key(kind, recordingId)]?.info ?: return null
            if (info.state == DownloadState.Downloading || info.state == DownloadState.Paused) info.progress else null
        }
    }

    /**
     * Unlike progress, this also returns Failed tasks, so callers can read errorMessage.
     */
    fun taskInfo(recordingId: Long, kind: DownloadContentKind = DownloadContentKind.Recording): DownloadTaskInfo? {
        return synchronized(mutex) {
            val info = tasks[key(kind, recordingId)]?.info ?: return null
            if (info.state == DownloadState.Downloading || info.state == DownloadState.Paused || info.state == DownloadState.Failed) info else null
        }
    }

    /**
     * Failed counts as active, the same as in activeCount and currentTaskList.
     */
    fun isActive(recordingId: Long, kind: DownloadContentKind = DownloadContentKind.Recording): Boolean {
        return synchronized(mutex) {
            when (tasks[key(kind, recordingId)]?.info?.state) {
                DownloadState.Downloading, DownloadState.Paused, DownloadState.Failed -> true
                else -> false
            }
        }
    }

    fun activeCount(kind: DownloadContentKind? = null): Int {
        return synchronized(mutex) {
            tasks.values.count { entry ->
                val s = entry.info.state
                (s == DownloadState.Downloading || s == DownloadState.Paused || s == DownloadState.Failed) &&
                    (kind == null || entry.info.kind == kind)
            }
        }
    }

    val activeCount: Int
        get() = activeCount(null)

    /**
     * Order follows insertion into tasks, because mutableMapOf creates a LinkedHashMap.
     */
    fun currentTaskList(kind: DownloadContentKind? = null): List<DownloadTaskInfo> {
        return synchronized(mutex) {
            tasks.values.map { it.info }.filter {
                (it.state == DownloadState.Downloading ||
                    it.state == DownloadState.Paused ||
                    it.state == DownloadState.Failed) &&
                    (kind == null || it.kind == kind)
            }.toList()
        }
    }

    /**
     * Callers hold the lock; this method does not lock on its own.
     */
    internal fun removeTask(k: TaskKey) {
        tasks.remove(k)
    }

    internal fun emitTaskList() {
        // Publishes tasks of every kind; StateFlow skips the update when the new list equals the
        // current one.
        _taskListFlow.value = currentTaskList()
    }

    /** 持久化任务列表，退出再进可继续。 */
    internal fun persistTasks() {
        // Nothing is written before init.
        val ctx = appContext ?: return
        // Only Downloading, Paused and Failed tasks are saved. Null strings are stored as empty
        // strings, and loadPersistedTasks turns them back into null.
        val list = currentTaskList().map { t ->
            mapOf(
                "recordingId" to t.recordingId,
                "remoteURL" to t.remoteURL,
                "progress" to t.progress,
                "state" to t.state.name,
                "totalBytesWritten" to t.totalBytesWritten,
                "totalBytesExpected" to t.totalBytesExpected,
                "errorMessage" to (t.errorMessage ?: ""),
                "destPath" to (t.destPath ?: ""),
                "kind" to t.kind.name,
                "displayTitle" to (t.displayTitle ?: ""),
            )
        }
        try {
            val json = com.google.gson.Gson().toJson(list)
            // apply writes asynchronously, so this returns without waiting for the disk.
            ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_TASKS_JSON, json).apply()
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "persist failed")
        }
    }

    /** 从持久化加载任务列表，Downloading 视为 Paused。 */
    private fun loadPersistedTasks() {
        val ctx = appContext ?: return
        try {
            val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val json = prefs.getString(KEY_TASKS_JSON, null) ?: return
            val gson = com.google.gson.Gson()
            @Suppress("UNCHECKED_CAST")
            val raw = gson.fromJson(json, List::class.java) as? List<Map<String, Any?>> ?: return
            synchronized(mutex) {
                for (m in raw) {
                    // Entries without an id or a URL are skipped; other missing fields get
                    // defaults.
                    val recordingId = (m["recordingId"] as? Number)?.toLong() ?: continue
                    val remoteURL = m["remoteURL"] as? String ?: continue
                    val progress = (m["progress"] as? Number)?.toFloat() ?: 0f
                    val stateName = m["state"] as? String ?: DownloadState.Paused.name
                    val baseState = try { DownloadState.valueOf(stateName) } catch (_: Exception) { DownloadState.Paused }
                    // A saved Downloading state becomes Paused, and the task waits for
                    // resumeDownload; an unknown state name also becomes Paused.
                    val state = if (baseState == DownloadState.Downloading) DownloadState.Paused else baseState
                    val written = (m["totalBytesWritten"] as? Number)?.toLong() ?: 0L
                    val expected = (m["totalBytesExpected"] as? Number)?.toLong() ?: 0L
                    val errorMessage = m["errorMessage"] as? String
                    val destPath = m["destPath"] as? String
                    // A missing or unknown kind falls back to Recording.
                    val kind = (m["kind"] as? String)?.let { try { DownloadContentKind.valueOf(it) } catch (_: Exception) { null } } ?: DownloadContentKind.Recording
                    val displayTitle = (m["displayTitle"] as? String)?.takeIf { it.isNotBlank() }
                    val k = key(kind, recordingId)
                    tasks[k] = TaskEntry(
                        info = DownloadTaskInfo(
                            recordingId = recordingId,
                            remoteURL = remoteURL,
                            progress = progress,
                            state = state,
                            totalBytesWritten = written,
                            totalBytesExpected = expected,
                            errorMessage = errorMessage?.takeIf { it.isNotBlank() },
                            destPath = destPath?.takeIf { it.isNotBlank() },
                            kind = kind,
                            displayTitle = displayTitle,
                        ),
                    )
                }
                // The loaded list is emitted but not written back.
                emitTaskList()
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "load persisted tasks failed")
        }
    }

    /** 录音文件下载完成：移除任务、通知订阅方并补全录音信息。 */
    internal fun onDownloadCompleted(recordingId: Long, fileName: String, filePath: String) {
        val kind = DownloadContentKind.Recording
        val k = key(kind, recordingId)
        val fileSaveElapsed = android.os.SystemClock.elapsedRealtime()
        Timber.tag(DOWNLOAD_TO_PLAY_TAG).d(
            "T0 file ready recordId=$recordingId path=${filePath.takeLast(48)}",
        )
        scope.launch {
            // Only the map removal is done under the lock here; emitTaskList and persistTasks take
            // the lock themselves through currentTaskList.
            synchronized(mutex) { tasks.remove(k) }
            emitTaskList()
            persistTasks()
            // emit suspends only when a collector's buffer of 8 is full.
            _downloadCompletedFlow.emit(recordingId)
            _downloadCompletedEventFlow.emit(
                DownloadCompletedEvent(
                    kind = DownloadContentKind.Recording,
                    id = recordingId,
                    filePath = filePath,
                )
            )
            // Runs in the same coroutine after both events are emitted, so listeners see the file
            // before its metadata is filled in.
            hydrateRecordingAfterDownload(recordingId, fileName, filePath)
        }
    }

    /** 云录音下载落地后：补文件元数据与本地时长，再从云端拉取转写/摘要/脑图。 */
    internal suspend fun hydrateRecordingAfterDownload(recordingId: Long, fileName: String, filePath: String) {
        try {
            val repo = RecordingRepository(requireContext())
            // The file metadata update keeps the recording's existing rename flag, and a missing
            // record counts as not renamed. Any error is swallowed, so the duration and cloud
            // steps still run.
            runCatching {
                val isRenamed = repo.getById(recordingId)?.isRenamed ?: false
                repo.updateFileMeta(recordingId, fileName, filePath, isRenamed)
            }
            val durationMs = readRecordingFileDurationMs(filePath)
            // A duration of zero or less is not saved.
            if (durationMs > 0L) runCatching { repo.saveDurationMs(recordingId, durationMs) }

            val oid = repo.getOperationId(recordingId)?.trim().orEmpty()
            // Without an operation id there is nothing to fetch from the cloud, so hydration stops
            // after the local metadata.
            if (oid.isBlank()) return

            // The three fetches run in order; an exception from any one of them skips the rest and
            // is logged by the catch below.
            val rows = fetchTranscribeSegmentsFromFileDetail(ApiProvider.service, repo, recordingId, oid)
            val summary = ensureFileDetailMetadataSynced(ApiProvider.service, repo, recordingId, oid)
            val mindMapSynced = hydrateSummaryMindMapFromCloud(ApiProvider.service, repo, recordingId, oid)
            Timber.tag(TAG).d(
                "hydrateAfterDownload recordId=%s count=%s summaryLang=%s mindMap=%s",
                recordingId,
                rows.size,
                summary,
                mindMapSynced,
            )
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "hydrateAfterDownload failed: recordingId=%s", recordingId)
        }
    }

    /** 翻译文件下载完成：移除任务并写回本地路径。 */
    internal fun onTranslationDownloadCompleted(historyId: Long, filePath: String) {
        val kind = DownloadContentKind.Translation
        val k = key(kind, historyId)
        // Unlike recordings, only the event flow fires, with kind Translation;
        // downloadCompletedFlow and hydration are not involved.
        scope.launch {
            synchronized(mutex) { tasks.remove(k) }
            emitTaskList()
            persistTasks()
            // The file lies at TranslationHistoryAudioCache's path for this history; the event tells
            // the open history detail to pick it up.
            _downloadCompletedEventFlow.emit(DownloadCompletedEvent(kind, historyId, filePath))
        }
    }

    /**
     * A mutable holder, so info and job can be replaced in place under the lock while the map
     * entry stays the same.
     */
    internal data class TaskEntry(
        var info: DownloadTaskInfo,
        var job: Job? = null,
        var destFile: File? = null,
    )

}
