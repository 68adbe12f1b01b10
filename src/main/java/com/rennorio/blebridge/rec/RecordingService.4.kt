/*
 * Runs a recording session's stop and abort paths and hands pause, resume, microphone switching
 * and disconnect handling to background coroutines on serviceScope. A normal STOP starts one
 * finalize job unless a finalize or force abort is already running. A force abort sets its flags
 * at once, cancels that job and then, under recMutex, seals the current segment and deletes every
 * tracked file before clearing state and stopping the foreground service. The volatile flags are
 * read without the mutex, so a request is seen before any queued coroutine gets the lock.
 */
package com.rennorio.blebridge.rec

import android.app.Service
import com.rennorio.blebridge.audio.CaptureAudioPipeline
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class RecordingService : Service() {

    private val TAG = "REC"

    /** Текущий конвейер захвата (null, если не создан). */
    private var capturePipeline: CaptureAudioPipeline? = null
    /** Операции над сессией сериализуются через Mutex */
    private val recMutex = Mutex()
    /**
     * true — запрошено принудительное завершение (force abort).
     * Флаг учитывается сразу, а не после async Mutex.
     */
    @Volatile private var forceAbortRequested: Boolean = false
    /**
     * финализация уже идет.
     * Любой новый STOP во время финализации становится no-op.
     */
    private val finalizeInProgress = AtomicBoolean(false)

    /**
     * true — запрошена явная остановка записи.
     */
    @Volatile private var manualStopRequested: Boolean = false

    /** причина текущей/последней финализации. */
    @Volatile private var finalizeReason: String = ""

    /** Идентификатор текущей сессии записи. */
    private var sessionId: String = ""

    /** Пути записанных сегментов текущей сессии. */
    private val segmentPaths: MutableList<String> = mutableListOf()

    /** Файл текущего сегмента. */
    private var currentFile: File? = null

    /** Задача финализации, запущенная последним STOP. */
    private var finalizeJob: Job? = null

    private fun enqueueStopRecording(reason: String) {
        if (forceAbortRequested) {
            Timber.tag(TAG).i("🏁 ignore STOP (force abort in progress) reason=$reason")
            return
        }
        // A STOP starts work when nothing has run yet, or when an earlier job has finished and the
        // flag is false: then neither branch matches and a new job is launched.
        if (!finalizeInProgress.get() && finalizeJob == null) {
            // OK
        } else if (finalizeInProgress.get() || (finalizeJob?.isActive == true)) {
            Timber.tag(TAG).i("🏁 finalize already in progress → ignore duplicate STOP reason=$reason")
            // повторно сообщаем состояние finalizing
            captureFinalizeElapsedIfNeeded()
            replyRecState("finalizing")
            return
        }
        Timber.tag(TAG).i("🏁 enqueueStopRecording STOP_ROOT=$reason")

        finalizeJob = serviceScope.launch(Dispatchers.IO) {
            finalizeSessionWork(reason)
        }
    }

// Запрос на принудительное завершение.
//
// Это действие:
// -помечает force abort, чтобы новые STOP игнорировались;
// -отменяет текущую задачу финализации;
// -запускает abort с удалением файлов сессии.
    private fun enqueueForceAbortMerge(reason: String = "force_abort_merge") {
        // The flag is set before the cancel and the launch, so a STOP that arrives meanwhile
        // already returns early.
        forceAbortRequested = true
        finalizeReason = reason.ifBlank { "force_abort_merge" }
        // Как при обычном STOP: помечаем остановку как явную.
        manualStopRequested = true
        cancelAutoSegmentLoop()
        // прерываем текущую задачу финализации.
        finalizeJob?.cancel()
        Timber.tag(TAG).w("🛑 FORCE_ABORT enqueue STOP_ROOT=$finalizeReason")
        serviceScope.launch(Dispatchers.IO) {
            abortMergeAndClearWork()
        }
    }

    /**
     * Исполнение force abort:
     * - под Mutex: seal current segment (если есть конвейер захвата) и удаление файлов сессии,
     * - освобождение audio focus, level sampler и Bluetooth SCO,
     * - под Mutex: clear session + persist state=false,
     * - reply finalize_empty,
     * - остановка foreground-сервиса.
     */
    private suspend fun abortMergeAndClearWork() {
        // The session id is taken inside the first lock, before clearSessionLocked, so the final
        // reply still carries it. If sessionId is empty, the stored "sessionId" value is used
        // instead.
        val sid = recMutex.withLock {
            // закрываем текущий сегмент, если еще пишем
            runCatching {
                if (capturePipeline != null) {
                    sealCurrentSegmentLocked("force_abort", true)
                }
            }.onFailure { t ->
                Timber.tag(TAG).w(t, "%s", "force_abort seal failed: ${t.message}")
            }
            val sid = sessionId.ifEmpty { recSp().getString("sessionId", "") ?: "" }
            // Удаляем все файлы сессии: сегменты и текущий файл.
            deleteTrackedSessionFiles(segmentPaths.toList() + listOfNotNull(currentFile?.absolutePath))
            sid
        }
        abandonAudioFocus()
        stopLevelSampler()
        releaseBluetoothSCO()
        recMutex.withLock {
            clearSessionLocked()
            persistRecState(false, null)
        }
        // The flag is reset before the reply, so later STOPs are no longer treated as duplicates
        // because of it.
        finalizeInProgress.set(false)
        replyRecState("finalize_empty", sessionId = sid)
        Timber.tag(TAG).w("🛑 FORCE_ABORT done sid=$sid")
        // Stopping the service is wrapped so that a failure there cannot throw out of the
        // coroutine.
        runCatching {
            recFgsLog("I", "FGS_STOP reason=force_abort sid=$sid via=FORCE_ABORT")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Удаляет список файлов сегментов + текущего. */
    private fun deleteTrackedSessionFiles(paths: List<String>) {
        // distinct() stops a path that is both a segment and the current file from being deleted
        // twice. Each file sits in its own runCatching, so one failed delete does not stop the
        // rest.
        paths.distinct().forEach { p ->
            if (p.isBlank()) return@forEach
            runCatching {
                val f = File(p)
                if (f.exists()) f.delete()
            }
        }
    }

    /** Ставит паузу записи в очередь на serviceScope. */
    private fun enqueuePauseRecording(byAudioFocus: Boolean = false) {
        // Each enqueue call starts a separate coroutine and returns at once. These methods do not
        // order separately launched jobs against each other.
        serviceScope.launch(Dispatchers.IO) { pauseRecordingWork(byAudioFocus) }
    }

    /** Ставит возобновление записи в очередь на serviceScope. */
    private fun enqueueResumeRecording() {
        serviceScope.launch(Dispatchers.IO) { resumeRecordingWork() }
    }

    /** Ставит переключение на микрофон очков в очередь на serviceScope. */
    private fun enqueueSwitchToGlassesMic() {
        serviceScope.launch(Dispatchers.IO) { switchToGlassesMicWork() }
    }

    /** Ставит обработку отключения очков во время записи в очередь на serviceScope. */
    private fun enqueueGlassesDisconnected() {
        serviceScope.launch(Dispatchers.IO) { onGlassesDisconnectedDuringRecordingWork() }
    }
}
