/*
 * Runs background uploads of local recordings. Each recording id maps to a TaskEntry that holds
 * its current info, its running job and its cancel flag. runPipeline moves a task through three
 * steps: a ticket request, a file PUT to a presigned URL, and an asynchronous STT submission whose
 * operation is saved to the repository before the task is dropped. State changes go through
 * updateInfo, emitTask or finalizeCompletedAndRemove, which republish the whole map on tasksState
 * and the changed task on taskUpdates, and write unfinished tasks to SharedPreferences as JSON.
 * init must come first: it restores saved tasks, watches connectivity and, after a delay, resumes
 * unfinished work.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.utils.FileUtils
import com.example.dymestyandroid.utils.NetworkUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.Call
import timber.log.Timber

/**
 * 录音上传任务编排，使用独立于 UI 的协程作用域。
 */
internal object RecordingUploadManager {

    private const val TAG = "RecordingUploadManager"
    private const val PREF_NAME = "recording_upload_manager"
    /**
     * All unfinished tasks are stored as one JSON array under this single key, and every persist
     * rewrites the whole array.
     */
    private const val KEY_TASKS_JSON = "tasks.v1"
    /**
     * attemptCount starts at 1 and handleFailure retries only while it is below this value, so a
     * task runs at most three times: the first run plus two automatic retries.
     */
    private const val MAX_ATTEMPTS = 3
    private const val COLD_START_RESUME_DELAY_MS = 1500L
    /**
     * reportUploadProgress emits when either this interval has passed or the progress has moved by
     * PROGRESS_EMIT_MIN_DELTA since the last emission.
     */
    private const val PROGRESS_EMIT_MIN_INTERVAL_MS = 250L
    private const val PROGRESS_EMIT_MIN_DELTA = 0.01f
    /**
     * Progress is written to storage far less often than it is emitted, to limit SharedPreferences
     * writes during an upload.
     */
    private const val PROGRESS_PERSIST_MIN_INTERVAL_MS = 2_000L
    /**
     * Indexed by attemptCount - 1, clamped to the last index, so a failure on attempt 1 waits 2 s
     * and a failure on attempt 2 waits 5 s.
     */
    private val RETRY_DELAYS_MS = longArrayOf(2_000L, 5_000L, 12_000L)

    /**
     * Set once by init. Its isInitialized check makes init idempotent, and it turns persistence
     * and network registration into no-ops before init.
     */
    private lateinit var appContext: Context
    private val gson = Gson()

    /**
     * SupervisorJob keeps one task's failure from cancelling the others. Pipelines and retry
     * timers start on the main thread and switch to IO only inside withContext blocks.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds live tasks keyed by recording id. Completed and cancelled tasks are removed, while
     * Failed tasks stay so they can be retried later.
     */
    internal val tasks = ConcurrentHashMap<Long, TaskEntry>()

    /**
     * These three maps are per-recording throttle state for reportUploadProgress. updateInfo seeds
     * them on entry to Uploading, and clearProgressThrottle drops them.
     */
    private val lastProgressEmitAtMs = ConcurrentHashMap<Long, Long>()
    private val lastProgressPersistAtMs = ConcurrentHashMap<Long, Long>()
    private val lastEmittedProgress = ConcurrentHashMap<Long, Float>()

    /**
     * This map is replaced as a whole on every emit, so collectors always see a full snapshot
     * rather than a diff.
     */
    private val _tasksState = MutableStateFlow<Map<Long, RecordingUploadTaskInfo>>(emptyMap())
    val tasksState: StateFlow<Map<Long, RecordingUploadTaskInfo>> = _tasksState.asStateFlow()

    /**
     * There is no replay, so late collectors miss earlier updates. tryEmit returns false and drops
     * an update once the 64-slot buffer is full, instead of suspending.
     */
    private val _taskUpdates = MutableSharedFlow<RecordingUploadTaskInfo>(
        replay = 0,
        extraBufferCapacity = 64,
    )
    val taskUpdates = _taskUpdates.asSharedFlow()

    /**
     * Emits recording ids whose failure carried business code 10009. It has no replay and uses a
     * suspending emit.
     */
    private val _needsPlan = MutableSharedFlow<Long>(replay = 0, extraBufferCapacity = 8)
    val needsPlan = _needsPlan.asSharedFlow()

    /** 网络是否处于断开状态 */
    internal var networkWasLost = false
    /**
     * Holds the connectivity callback built in registerNetworkCallback.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Tasks are loaded before the network callback and the resume job run, because both of them
     * read the tasks map.
     */
    fun init(context: Context) {
        if (::appContext.isInitialized) return
        appContext = context.applicationContext
        loadPersistedTasks()
        registerNetworkCallback()
        // Resume runs on the main-thread scope after COLD_START_RESUME_DELAY_MS, not during init
        // itself.
        scope.launch {
            delay(COLD_START_RESUME_DELAY_MS)
            resumeIncompleteTasksAfterLaunch()
        }
    }

    /**
     * Throws IllegalStateException until init has run. startUpload, handleFailure and the resume
     * paths depend on it.
     */
    internal fun requireContext(): Context {
        check(::appContext.isInitialized) { "RecordingUploadManager.init() not called" }
        return appContext
    }

    /**
     * Returns null for unknown ids and for tasks already completed or cancelled, because those are
     * removed from the map.
     */
    fun taskInfo(recordingId: Long): RecordingUploadTaskInfo? = tasks[recordingId]?.info

    fun isActivelyUploading(recordingId: Long): Boolean =
        tasks[recordingId]?.info?.isActivelyUploading == true

    /**
     * Starts a new upload unless one is already active for this id. An invalid file is recorded as
     * a Failed task instead of being started.
     */
    fun startUpload(request: RecordingUploadRequest) {
        requireContext()
        val recordingId = request.recordingId
        tasks[recordingId]?.let { existing ->
            if (existing.info.isActivelyUploading) {
                Timber.tag(TAG).d("startUpload ignored: already active recordingId=$recordingId")
                // Re-emits the current state so the caller still receives an update even though
                // the request is ignored.
                emitTask(existing.info)
                return
            }
        }
        // A Failed or Cancelled leftover is cancelled and discarded, so the new request starts
        // again at attempt 1 with fresh info.
        tasks[recordingId]?.let { existing ->
            if (existing.info.state == RecordingUploadState.Failed ||
                existing.info.state == RecordingUploadState.Cancelled
            ) {
                existing.job?.cancel()
                tasks.remove(recordingId)
            }
        }

        val file = File(request.localFilePath)
        // A missing, non-regular or zero-length file still creates a Failed entry that is stored.
        // The retry paths may rerun it, and executePipeline then fails it again as non-retryable.
        if (!file.exists() || !file.isFile || file.length() <= 0L) {
            Timber.tag(TAG).e("startUpload abort: invalid file ${request.localFilePath}")
            val info = buildInitialInfo(request, file).copy(
                state = RecordingUploadState.Failed,
                errorMessage = "File not found or empty",
            )
            tasks[recordingId] = TaskEntry(info = info)
            emitTask(info)
            persistTasks()
            return
        }

        val info = buildInitialInfo(request, file)
        tasks[recordingId] = TaskEntry(info = info)
        emitTask(info)
        // The task is stored before the pipeline launches, so an unfinished upload can be resumed
        // if the process dies mid-upload.
        persistTasks()
        runPipeline(recordingId, skipPutIfPublicUrlReady = false)
    }

    /**
     * Raises the cancel flag first, so any running pipeline step and handleFailure return without
     * writing state. It then cancels the stored Call and the job, emits Cancelled, and removes the
     * task.
     */
    fun cancelUpload(recordingId: Long) {
        val entry = tasks[recordingId] ?: return
        entry.cancelled.set(true)
        entry.activeCall.getAndSet(null)?.cancel()
        entry.job?.cancel()
        entry.job = null
        entry.info = entry.info.copy(
            state = RecordingUploadState.Cancelled,
            errorMessage = null,
        )
        emitTask(entry.info)
        // The entry is removed after the emit, so taskUpdates collectors see the Cancelled state.
        // persistTasks would also filter Cancelled out.
        tasks.remove(recordingId)
        _tasksState.value = tasks.mapValues { it.value.info }
        clearProgressThrottle(recordingId)
        persistTasks()
        Timber.tag(TAG).d("cancelUpload recordingId=$recordingId")
    }

    private fun clearProgressThrottle(recordingId: Long) {
        lastProgressEmitAtMs.remove(recordingId)
        lastProgressPersistAtMs.remove(recordingId)
        lastEmittedProgress.remove(recordingId)
    }

    /**
     * Builds attempt-1 info in state RequestingTicket. It takes recordTimeSec from the request,
     * raised to at least 1, or reads it from the file. A blank extension becomes "bin" and a blank
     * userGroupCode becomes "Default".
     */
    private fun buildInitialInfo(
        request: RecordingUploadRequest,
        file: File,
    ): RecordingUploadTaskInfo {
        val recordTimeSec = request.recordTimeSec?.coerceAtLeast(1) ?: readRecordTimeSec(file)
        val ext = file.extension.ifBlank { "bin" }
        val contentType = FileUtils.mimeFromExt(ext)
        val fileName = FileUtils.buildNewFileName(request.uid.toString(), file)
        return RecordingUploadTaskInfo(
            recordingId = request.recordingId,
            localFilePath = file.absolutePath,
            progress = 0f,
            state = RecordingUploadState.RequestingTicket,
            attemptCount = 1,
            recordTime = recordTimeSec,
            sourceType = request.sourceType,
            uploadFileName = fileName,
            contentType = contentType,
            uid = request.uid,
            language = request.language,
            userGroupCode = request.userGroupCode.ifBlank { "Default" },
            isLocalImported = request.isLocalImported,
            displayFileName = request.displayFileName,
        )
    }

    /**
     * Rounds the media duration up to whole seconds, with a minimum of 1. For example, 1500 ms
     * gives 2 and a missing duration gives 1. Any exception also yields 1, and the retriever is
     * always released.
     */
    private fun readRecordTimeSec(file: File): Int =
        runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.absolutePath)
                val durationMs =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull() ?: 0L
                ceil(durationMs / 1000.0).toInt().coerceAtLeast(1)
            } finally {
                retriever.release()
            }
        }.getOrDefault(1)

    /**
     * Cancels any earlier job and clears the cancel flag before launching, so each task has at
     * most one live pipeline. It does nothing if the task has already been removed.
     */
    internal fun runPipeline(recordingId: Long, skipPutIfPublicUrlReady: Boolean) {
        val entry = tasks[recordingId] ?: return
        entry.job?.cancel()
        entry.cancelled.set(false)
        entry.job = scope.launch {
            executePipeline(recordingId, skipPutIfPublicUrlReady)
        }
    }

    /**
     * Runs one attempt through ticket, PUT, public URL, a DB check and STT submission. Each
     * failure is routed to handleFailure or handleServerError, which decide between retrying and
     * marking the task Failed.
     */
    internal suspend fun executePipeline(recordingId: Long, skipPutIfPublicUrlReady: Boolean) {
        val entry = tasks[recordingId] ?: return
        // `entry` is captured once. After cancelUpload removes the task, this object's flag is the
        // only signal left, so it is checked before each step.
        if (entry.cancelled.get()) return

        val file = File(entry.info.localFilePath)
        // The file is checked again because it may have been deleted since the task was created or
        // restored. This failure is never retried.
        if (!file.exists() || !file.isFile || file.length() <= 0L) {
            handleFailure(recordingId, "File not found or empty", businessCode = null, retryable = false)
            return
        }

        var publicUrl = entry.info.publicFileURL?.trim()?.takeIf { it.isNotBlank() }
        // The PUT is skipped only when the caller asks for it and a non-blank public URL is
        // already stored, as in cold-start resume from SubmittingSTT.
        val needPutFile: Boolean =
            !(skipPutIfPublicUrlReady && publicUrl != null)

        if (!needPutFile) {
            updateInfo(recordingId) {
                it.copy(
                    state = RecordingUploadState.SubmittingSTT,
                    progress = 1f,
                )
            }
        } else {
            updateInfo(recordingId) {
                // A fresh upload clears the URL, operation id and error fields, so stale values
                // from a previous attempt cannot reach STT submission.
                it.copy(
                    state = RecordingUploadState.RequestingTicket,
                    progress = 0f,
                    publicFileURL = null,
                    operationId = null,
                    errorMessage = null,
                    businessCode = null,
                )
            }

            if (entry.cancelled.get()) return
            // A server error on the ticket goes through handleServerError, which handles code
            // 10009. Network and other errors are retryable.
            val presignedUrl = try {
                requestPresignedUrlForTask(entry.info, file)
            } catch (e: UploadException.ServerError) {
                handleServerError(recordingId, e)
                return
            } catch (e: UploadException.NetworkError) {
                handleFailure(recordingId, e.message ?: "Network error", businessCode = null, retryable = true)
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFailure(recordingId, e.message ?: "Ticket failed", businessCode = null, retryable = true)
                return
            }

            if (entry.cancelled.get()) return
            updateInfo(recordingId) {
                it.copy(
                    state = RecordingUploadState.Uploading,
                    progress = 0f,
                )
            }

            try {
                putFileToS3Cancellable(recordingId, presignedUrl, file, entry.info.contentType)
            } catch (e: UploadException.UserCancelled) {
                return
            } catch (e: UploadException.ServerError) {
                handleFailure(recordingId, serverMessageOf(e), businessCode = e.code, retryable = true)
                return
            } catch (e: UploadException.NetworkError) {
                handleFailure(recordingId, e.message ?: "Upload network error", businessCode = null, retryable = true)
                return
            } catch (e: Exception) {
                // An exception thrown after cancellation is treated as the cancel itself, not as
                // an upload failure.
                if (entry.cancelled.get()) return
                handleFailure(recordingId, e.message ?: "Upload failed", businessCode = null, retryable = true)
                return
            }

            // The public URL is derived from the presigned URL and stored with state
            // SubmittingSTT, so a later cold start can skip the PUT.
            publicUrl = FileUtils.publicUrlFromPresigned(presignedUrl)
            updateInfo(recordingId) {
                it.copy(
                    state = RecordingUploadState.SubmittingSTT,
                    progress = 1f,
                    publicFileURL = publicUrl,
                )
            }
        }

        if (entry.cancelled.get()) return
        val url = publicUrl?.trim().orEmpty()
        // An empty URL here counts as a retryable failure, so the whole pipeline runs again with a
        // new ticket.
        if (url.isBlank()) {
            handleFailure(recordingId, "publicFileURL is empty", businessCode = null, retryable = true)
            return
        }

        // Re-reads the info so STT receives the URL just stored. It stops if the task was removed
        // in the meantime.
        val infoForStt = tasks[recordingId]?.info ?: return

        // 最终提交前再查一次库：若该录音已有 operationId，说明此前已完成过 STT，跳过不重复提交
        val existingOpId = existingLocalOperationId(recordingId)
        if (!existingOpId.isNullOrBlank()) {
            Timber.tag(TAG).d("skip submitAsyncStt: DB already has operationId=$existingOpId recordingId=$recordingId")
            finalizeCompletedAndRemove(
                recordingId,
                infoForStt.copy(
                    state = RecordingUploadState.Completed,
                    progress = 1f,
                    publicFileURL = url,
                    operationId = existingOpId,
                    errorMessage = null,
                    businessCode = null,
                ),
            )
            return
        }

        // Order of steps: submit STT, check cancellation, save the operation through
        // RecordingRepository on IO, then finalize. A failure in any step leaves the task in the
        // map for handleFailure.
        try {
            val operationId = submitAsyncStt(infoForStt, url)
            if (entry.cancelled.get()) return
            val final = infoForStt.copy(
                state = RecordingUploadState.Completed,
                progress = 1f,
                publicFileURL = url,
                operationId = operationId,
                errorMessage = null,
                businessCode = null,
            )
            val repo = RecordingRepository(requireContext())
            withContext(Dispatchers.IO) {
                updateRecordFilename(infoForStt, repo, infoForStt.recordingId, operationId)
            }
            // 提交成功后移除任务
            finalizeCompletedAndRemove(recordingId, final)
        } catch (e: UploadException.SttError) {
            // Code 10009 is recorded as non-retryable and also announced on needsPlan. Any other
            // STT code is retryable and is kept as businessCode.
            if (e.code == 10009) {
                handleFailure(recordingId, e.message.orEmpty(), businessCode = 10009, retryable = false)
                _needsPlan.emit(recordingId)
            } else {
                handleFailure(recordingId, e.message.orEmpty(), businessCode = e.code, retryable = true)
            }
        } catch (e: UploadException.ServerError) {
            handleServerError(recordingId, e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (entry.cancelled.get()) return
            handleFailure(recordingId, e.message ?: "STT submit failed", businessCode = null, retryable = true)
        }
    }

    /**
     * Applies the 10009 rule to server errors. Every other server code is retryable, with its code
     * kept.
     */
    private suspend fun handleServerError(
        recordingId: Long,
        e: UploadException.ServerError,
    ) {
        if (e.code == 10009) {
            handleFailure(recordingId, serverMessageOf(e), businessCode = 10009, retryable = false)
            _needsPlan.emit(recordingId)
            return
        }
        handleFailure(recordingId, serverMessageOf(e), businessCode = e.code, retryable = true)
    }

    /**
     * Prefers the non-blank server message and falls back to the exception message, or to an empty
     * string.
     */
    private fun serverMessageOf(e: UploadException.ServerError): String =
        e.serverMessage.takeIf { it.isNotBlank() } ?: e.message.orEmpty()

    /**
     * Runs the ticket request on the IO dispatcher so the main-thread pipeline does not block.
     */
    private suspend fun requestPresignedUrlForTask(
        info: RecordingUploadTaskInfo,
        file: File,
    ): String = withContext(Dispatchers.IO) {
        com.example.dymestyandroid.ui.requestPresignedUrlForTask(info, file)
    }

    /**
     * Runs the PUT on IO. The exceptions it throws are the UploadException cases sorted by
     * executePipeline.
     */
    private suspend fun putFileToS3Cancellable(
        recordingId: Long,
        presignedUrl: String,
        file: File,
        contentType: String?,
    ) {
        withContext(Dispatchers.IO) {
            uploadFileToS3(recordingId, file, contentType ?: "application/octet-stream", presignedUrl)
        }
    }

    /**
     * Runs the STT submission on IO and returns the operation id used to finalize the task.
     */
    private suspend fun submitAsyncStt(
        info: RecordingUploadTaskInfo,
        publicUrl: String,
    ): String = withContext(Dispatchers.IO) {
        com.example.dymestyandroid.ui.submitAsyncStt(publicUrl, info)
    }

    /**
     * Either schedules a delayed retry or marks the task Failed. A retry needs all four of these:
     * retryable, code not 10009, attempts below MAX_ATTEMPTS, and a live network. A cancelled or
     * removed task is left untouched.
     */
    internal fun handleFailure(
        recordingId: Long,
        message: String,
        businessCode: Int?,
        retryable: Boolean,
    ) {
        val entry = tasks[recordingId] ?: return
        if (entry.cancelled.get()) return
        val info = entry.info
        val canRetry = retryable &&
            businessCode != 10009 &&
            info.attemptCount < MAX_ATTEMPTS &&
            NetworkUtils.isNetworkAvailable(requireContext())

        if (canRetry) {
            // For example, a failure on attempt 2 reads index 1, waits 5000 ms, and then reruns as
            // attempt 3.
            val delayMs = RETRY_DELAYS_MS[(info.attemptCount - 1).coerceIn(0, RETRY_DELAYS_MS.lastIndex)]
            val nextAttempt = info.attemptCount
            Timber.tag(TAG).d("retry scheduled recordingId=$recordingId attempt=$nextAttempt delayMs=$delayMs msg=$message")
            // The pending retry timer becomes the task's job, so cancelUpload or runPipeline can
            // cancel it during the delay.
            entry.job?.cancel()
            entry.job = scope.launch {
                delay(delayMs)
                if (entry.cancelled.get()) return@launch
                // While the delay runs, the info keeps its previous state. Only after the wait is
                // attemptCount raised and the state reset to RequestingTicket.
                updateInfo(recordingId) {
                    it.copy(
                        attemptCount = info.attemptCount + 1,
                        state = RecordingUploadState.RequestingTicket,
                        errorMessage = null,
                        businessCode = null,
                        progress = 0f,
                    )
                }
                runPipeline(recordingId, skipPutIfPublicUrlReady = false)
            }
            return
        }

        // Same conditions as a retry, except the network is down. The task is still marked Failed,
        // and this flag only changes the log line. retryFailedAfterNetworkRestored can pick the
        // task up later.
        val networkGate = retryable &&
            businessCode != 10009 &&
            info.attemptCount < MAX_ATTEMPTS &&
            !NetworkUtils.isNetworkAvailable(requireContext())

        val failed = info.copy(
            state = RecordingUploadState.Failed,
            progress = 0f,
            errorMessage = message,
            businessCode = businessCode,
        )
        entry.info = failed
        entry.job = null
        emitTask(failed)
        persistTasks()
        if (networkGate) {
            Timber.tag(TAG).d("failed awaiting network recordingId=$recordingId attempt=${info.attemptCount}")
        } else {
            Timber.tag(TAG).d("final failed recordingId=$recordingId code=$businessCode msg=$message")
        }
    }

    /**
     * Applies the reducer to the current info and emits the result. It persists every state except
     * Completed, which finalizeCompletedAndRemove handles.
     */
    internal fun updateInfo(recordingId: Long, reducer: (RecordingUploadTaskInfo) -> RecordingUploadTaskInfo) {
        val entry = tasks[recordingId] ?: return
        entry.info = reducer(entry.info)
        emitTask(entry.info)
        if (entry.info.state != RecordingUploadState.Completed) {
            persistTasks()
        }
        // On entry to Uploading the throttle is reset. An emit time of 0 lets the first progress
        // report through at once, and a persist time of now delays the first progress write by 2
        // s.
        if (entry.info.state == RecordingUploadState.Uploading) {
            lastProgressEmitAtMs[recordingId] = 0L
            lastProgressPersistAtMs[recordingId] = SystemClock.elapsedRealtime()
            lastEmittedProgress[recordingId] = entry.info.progress
        }
    }

    /**
     * Drops reports unless the task is in Uploading. For example, after emitting 0.42, a report of
     * 0.425 within 250 ms is dropped, while 0.431 passes because it moved by at least 0.01.
     */
    internal fun reportUploadProgress(recordingId: Long, progress: Float) {
        val clamped = progress.coerceIn(0f, 1f)
        val entry = tasks[recordingId] ?: return
        if (entry.info.state != RecordingUploadState.Uploading) return

        val nowMs = SystemClock.elapsedRealtime()
        val lastEmitMs = lastProgressEmitAtMs[recordingId] ?: 0L
        val lastEmitProgress = lastEmittedProgress[recordingId] ?: -1f
        // A value of 0.999 or more always passes, so the near-final progress is never throttled
        // away.
        val progressStepReady =
            clamped >= 0.999f ||
                abs(clamped - lastEmitProgress) >= PROGRESS_EMIT_MIN_DELTA ||
                nowMs - lastEmitMs >= PROGRESS_EMIT_MIN_INTERVAL_MS
        if (!progressStepReady) return

        entry.info = entry.info.copy(progress = clamped)
        emitTask(entry.info)
        lastProgressEmitAtMs[recordingId] = nowMs
        lastEmittedProgress[recordingId] = clamped

        // The persist check runs only for reports that were emitted, and it writes at most every 2
        // s except near completion.
        val lastPersistMs = lastProgressPersistAtMs[recordingId] ?: 0L
        val persistDue =
            clamped >= 0.999f || nowMs - lastPersistMs >= PROGRESS_PERSIST_MIN_INTERVAL_MS
        if (persistDue) {
            persistTasks()
            lastProgressPersistAtMs[recordingId] = nowMs
        }
    }

    /**
     * Publishes a fresh snapshot of the whole map together with the single changed info. The
     * snapshot is built from the map as it is now.
     */
    private fun emitTask(info: RecordingUploadTaskInfo) {
        _tasksState.value = tasks.mapValues { it.value.info }
        _taskUpdates.tryEmit(info)
    }

    /**
     * Works on a copy of the keys because finalizing removes entries during the loop. Active tasks
     * are finished from the DB, resumed at STT, or restarted. A Failed task with a code other than
     * 10009 is restarted when attempts remain and the network is up, and its attemptCount is kept.
     */
    internal suspend fun resumeIncompleteTasksAfterLaunch() {
        val ids = tasks.keys.toList()
        for (recordingId in ids) {
            val entry = tasks[recordingId] ?: continue
            val info = entry.info
            if (info.isActivelyUploading) {
                // 冷启动恢复前再查一次库：若该录音已有 operationId，视为已完成，不重复提交
                val existingOpId = existingLocalOperationId(recordingId)
                if (!existingOpId.isNullOrBlank()) {
                    Timber.tag(TAG).d("cold start skip resume: DB already has operationId=$existingOpId recordingId=$recordingId")
                    finalizeCompletedAndRemove(
                        recordingId,
                        info.copy(
                            state = RecordingUploadState.Completed,
                            progress = 1f,
                            operationId = existingOpId,
                            errorMessage = null,
                            businessCode = null,
                        ),
                    )
                    continue
                }
                // Only a task already in SubmittingSTT with a stored public URL skips the PUT.
                // Every other active state restarts from the ticket request.
                val skipPut = info.state == RecordingUploadState.SubmittingSTT &&
                    !info.publicFileURL.isNullOrBlank()
                Timber.tag(TAG).d("cold start resume recordingId=$recordingId state=${info.state} skipPut=$skipPut")
                if (skipPut) {
                    runPipeline(recordingId, skipPutIfPublicUrlReady = true)
                } else {
                    val file = File(info.localFilePath)
                    updateInfo(recordingId) {
                        // Before a full restart, fileName is rebuilt and the old public URL is
                        // cleared, so executePipeline requests a new ticket and uploads again.
                        it.copy(
                            uploadFileName = FileUtils.buildNewFileName(it.uid.toString(), file),
                            state = RecordingUploadState.RequestingTicket,
                            publicFileURL = null,
                            progress = 0f,
                        )
                    }
                    runPipeline(recordingId, skipPutIfPublicUrlReady = false)
                }
                continue
            }

            // This condition looks at state, attempt count, business code and network availability.
            if (info.state == RecordingUploadState.Failed &&
                info.attemptCount < MAX_ATTEMPTS &&
                info.businessCode != 10009 &&
                NetworkUtils.isNetworkAvailable(requireContext())
            ) {
                Timber.tag(TAG).d("cold start retry failed recordingId=$recordingId attempt=${info.attemptCount}")
                val file = File(info.localFilePath)
                updateInfo(recordingId) {
                    it.copy(
                        uploadFileName = FileUtils.buildNewFileName(it.uid.toString(), file),
                        state = RecordingUploadState.RequestingTicket,
                        publicFileURL = null,
                        progress = 0f,
                    )
                }
                runPipeline(recordingId, skipPutIfPublicUrlReady = false)
            }
        }
    }

    /** 在 IO 线程读库 */
    private suspend fun existingLocalOperationId(recordingId: Long): String? =
        withContext(Dispatchers.IO) {
            val repo = RecordingRepository(requireContext())
            repo.getOperationId(recordingId)?.takeIf { it.isNotBlank() }
        }

    /**
     * Emits Completed only on taskUpdates. It then removes the task and republishes tasksState, so
     * the snapshot never holds a Completed entry.
     */
    private fun finalizeCompletedAndRemove(recordingId: Long, completed: RecordingUploadTaskInfo) {
        tasks[recordingId]?.let {
            it.info = completed
            it.job = null
        }
        _taskUpdates.tryEmit(completed)
        tasks.remove(recordingId)
        clearProgressThrottle(recordingId)
        _tasksState.value = tasks.mapValues { e -> e.value.info }
        persistTasks()
        Timber.tag(TAG).d("finalizeCompletedAndRemove recordingId=$recordingId opId=${completed.operationId}")
    }

    /**
     * Registers for networks that have INTERNET capability. onAvailable starts a retry pass only
     * after onLost, or an initial offline state, has set networkWasLost. A failed registration is
     * logged and not rethrown.
     */
    private fun registerNetworkCallback() {
        if (!::appContext.isInitialized) return
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (networkWasLost) {
                    networkWasLost = false
                    // The callback runs off the main thread, so the retry is launched into the
                    // main-thread scope.
                    scope.launch { retryFailedAfterNetworkRestored() }
                }
            }

            override fun onLost(network: Network) {
                networkWasLost = true
            }
        }
        networkCallback = callback
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching { cm.registerNetworkCallback(request, callback) }
            .onFailure { e ->
                Timber.tag(TAG).w("registerNetworkCallback failed: ${e.message}")
            }
        // Seeds the flag from the current state, so the first onAvailable after starting offline
        // triggers a retry pass.
        networkWasLost = !NetworkUtils.isNetworkAvailable(appContext)
    }

    /**
     * Restarts every Failed task that has attempts left and a code other than 10009. attemptCount
     * is kept, and the PUT is always redone because the URL is cleared.
     */
    internal fun retryFailedAfterNetworkRestored() {
        val candidates = tasks.filterValues { entry ->
            entry.info.state == RecordingUploadState.Failed &&
                entry.info.attemptCount < MAX_ATTEMPTS &&
                entry.info.businessCode != 10009
        }.keys.toList()
        for (recordingId in candidates) {
            val entry = tasks[recordingId] ?: continue
            val info = entry.info
            Timber.tag(TAG).d("network restored retry recordingId=$recordingId attempt=${info.attemptCount}")
            val file = File(info.localFilePath)
            updateInfo(recordingId) {
                it.copy(
                    uploadFileName = FileUtils.buildNewFileName(it.uid.toString(), file),
                    state = RecordingUploadState.RequestingTicket,
                    publicFileURL = null,
                    errorMessage = null,
                    progress = 0f,
                )
            }
            runPipeline(recordingId, skipPutIfPublicUrlReady = false)
        }
    }

    /**
     * Writes only unfinished tasks. apply() writes asynchronously, and any serialisation or write
     * error is logged and ignored.
     */
    private fun persistTasks() {
        if (!::appContext.isInitialized) return
        val list = tasks.values.map { it.info }
            .filter { it.state != RecordingUploadState.Completed && it.state != RecordingUploadState.Cancelled }
        try {
            val json = gson.toJson(list)
            appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_TASKS_JSON, json)
                .apply()
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "persist failed")
        }
    }

    /**
     * Restores unfinished tasks into the map and publishes the tasksState snapshot without
     * emitting taskUpdates. A missing key or a null parse result leaves the map empty, and parse
     * errors are logged.
     */
    private fun loadPersistedTasks() {
        if (!::appContext.isInitialized) return
        try {
            val json = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_TASKS_JSON, null) ?: return
            val listType = object : TypeToken<List<RecordingUploadTaskInfo>>() {}.type
            val restored = gson.fromJson<List<RecordingUploadTaskInfo>>(json, listType) ?: return
            for (info in restored) {
                if (info.state == RecordingUploadState.Completed || info.state == RecordingUploadState.Cancelled) continue
                tasks[info.recordingId] = TaskEntry(info = info)
            }
            _tasksState.value = tasks.mapValues { it.value.info }
            Timber.tag(TAG).d("loaded persisted tasks count=${tasks.size}")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "load persisted tasks failed")
        }
    }

    /**
     * info and job change over the task's lifetime. cancelled is shared with the running pipeline
     * coroutine, and activeCall holds the Call that cancelUpload cancels.
     */
    internal data class TaskEntry(
        var info: RecordingUploadTaskInfo,
        var job: Job? = null,
        val cancelled: AtomicBoolean = AtomicBoolean(false),
        val activeCall: AtomicReference<Call?> = AtomicReference(null),
    )
}
