/*
 * RecordingService cuts long recordings into separate sessions and files each finished segment on
 * its own. startAutoSegmentLoop polls the active segment's effective elapsed time and, at
 * TWO_HOUR_MS, calls cutTimedSessionAndRestartFresh, which finalizes the current session and
 * starts a new one. ingestSplitSegments handles each segment file separately: it broadcasts the
 * segment, notifies the main app, deletes any file it did not file, then clears the session under
 * recMutex and reports the recording state. Volatile flags such as manualStopRequested, isPaused
 * and forceAbortRequested coordinate the polling coroutine with the stop and pause paths.
 */
package com.rennorio.blebridge.rec

import android.app.Service
import android.content.Intent
import com.rennorio.blebridge.audio.CaptureAudioPipeline
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class RecordingService : Service() {

    internal val TAG: String

    internal var capturePipeline: CaptureAudioPipeline? = null

    /**
     * Held only while clearing the session and persisting the recording state, so those two steps
     * happen together.
     */
    private val recMutex = Mutex()

    private val TWO_HOUR_MS: Long
    private val AUTO_SEGMENT_POLL_MS: Long

    /**
     * A value of 0 or less means no segment has started yet; the loop also compares it with a
     * saved snapshot to notice that the segment changed.
     */
    private var currentSegmentStartedAt: Long = 0L

    /**
     * Reported as wallElapsedMs for every ingested segment; a negative value is clamped to 0 and
     * null becomes 0.
     */
    @Volatile private var frozenElapsedMsForFinalize: Long? = null

    @Volatile private var finalizeReason = "unknown"
    @Volatile private var manualStopRequested = false
    @Volatile private var forceAbortRequested = false
    @Volatile private var isPaused = false
    private var autoSegmentJob: Job? = null

    /**
     * Clearing the handle matters because startAutoSegmentLoop returns at once while any handle
     * exists, even a finished one.
     */
    private fun cancelAutoSegmentLoop() {
        autoSegmentJob?.cancel()
        autoSegmentJob = null
    }

    /**
     * 分段独立入库：逐段广播并通知主 App，删除未入库的分段文件，然后结束会话并回报录音状态。
     */
    private suspend fun ingestSplitSegments(segs: List<File>, sessionStart: Long, sid: String) {
        // force abort：不入库，直接删除全部分段
        if (forceAbortRequested) {
            Timber.tag(TAG).w("🛑 split_ingest skipped (force abort) sid=$sid")
            segs.forEach { runCatching { it.delete() } }
            return
        }
        // Segments that fail this check are logged here and deleted in the cleanup pass below.
        val diskSegs = segs.filter { RecordingSegmentMerger.isPlayableAacM4a(it) }
        segs.filterNot { it in diskSegs }.forEach { f ->
            Timber.tag(TAG).w("split_ingest skip unplayable: ${f.name}")
        }
        val sessionEndTime = System.currentTimeMillis()
        val insertedPaths = LinkedHashSet<String>()
        var okCount = 0
        // 每段入库文件名：录音_N/M（N=序号，M=总段数）
        val segTotal = diskSegs.size
        for ((idx, f) in diskSegs.withIndex()) {
            val part = f.absolutePath
            // 不足 3s 的分段不入库
            val dur = readMediaDurationMs(part)
            if (dur < 3000L) {
                Timber.tag(TAG).w("split_ingest skip <3s idx=$idx file=${f.name} dur=$dur")
                continue
            }
            val sz = f.length()
            val segDisplayName = "录音_${idx + 1}/$segTotal"
            // okCount is zero-based in this log line, so the first filed segment shows as #0.
            Timber.tag(TAG).i("split_ingest ingest #$okCount $segDisplayName file=${f.name} dur=${formatDuration(dur)} size=${formatBytes(sz)}")
            sendBroadcast(Intent("com.rennorio.blebridge.action.RECORD_COMPLETE").apply {
                putExtra("extra_file_path", f.absolutePath)
                putExtra("extra_duration_ms", dur)
                putExtra("extra_size_bytes", sz)
            })
            notifyMainAppInsert(f.absolutePath, sz, dur, sessionStart, sessionEndTime, "$finalizeReason|split_ingest", sessionId = sid, wallElapsedMs = frozenElapsedMsForFinalize?.coerceAtLeast(0L) ?: 0L, salvagedStop = false)
            insertedPaths.add(f.absolutePath)
            okCount++
        }
        // 删除所有未入库且仍存在的分段文件
        val allOnDisk = (segs + diskSegs).distinctBy { it.absolutePath }
        for (f in allOnDisk) {
            if (f.absolutePath !in insertedPaths && f.exists()) f.delete()
        }
        abandonAudioFocus()
        recMutex.withLock {
            clearSessionLocked()
            persistRecState(false, null)
        }
        // 即使全部分段被跳过也要回报录音状态
        if (okCount <= 0) {
            Timber.tag(TAG).w("split_ingest all skipped → finalize_empty")
            replyRecState("finalize_empty", sessionIdOverride = sid)
        } else {
            Timber.tag(TAG).i("split_ingest done count=$okCount")
            replyRecState("finalize_split_ingest", okCount, sid)
        }
        stopLevelSampler()
        releaseBluetoothSCO()
        demoteToConnectedDeviceIfIdle()
    }

    /** 轮询当前分段的有效录音时长，达到两小时后切断入库并开新会话。 */
    private fun startAutoSegmentLoop() {
        if (autoSegmentJob != null) return
        autoSegmentJob = serviceScope.launch(Dispatchers.IO) {
            Timber.tag(TAG).i("⏱️ [AUTO] 自动切断循环已启动：到时独立入库并开新会话（不合成）")
            while (isActive && !manualStopRequested) {
                // 等待录音进行中（未暂停、管线就绪、分段已开始）
                if (isPaused || capturePipeline == null || currentSegmentStartedAt <= 0L) {
                    delay(500L)
                    continue
                }
                // Snapshot of the segment start, used to detect a segment switch between polls.
                val segmentStart = currentSegmentStartedAt
                while (isActive && !manualStopRequested) {
                    delay(AUTO_SEGMENT_POLL_MS)
                    // 暂停、管线释放或分段已更换时重新等待
                    if (!isActive || manualStopRequested || isPaused || capturePipeline == null ||
                        currentSegmentStartedAt <= 0L || currentSegmentStartedAt != segmentStart
                    ) {
                        break
                    }
                    val elapsed = effectiveElapsedMs()
                    if (elapsed >= TWO_HOUR_MS) {
                        Timber.tag(TAG).i("⏩ [AUTO] 到时独立切断入库：elapsed=${elapsed}ms（不续段合成） STOP_ROOT=auto_cut_2h")
                        // The cut runs in serviceScope rather than as a child of this job, so
                        // cancelling autoSegmentJob does not cancel a cut that is already running;
                        // the loop then returns.
                        serviceScope.launch(Dispatchers.IO) {
                            cutTimedSessionAndRestartFresh()
                        }
                        return@launch
                    }
                }
            }
        }
    }

    /** 到时：先入库，再立即开新会话，两段 m4a 不合成 */
    internal suspend fun cutTimedSessionAndRestartFresh() {
        try {
            finalizeSessionWork("auto_cut_2h")
            // Cleared before restarting so the new session is not treated as manually stopped.
            manualStopRequested = false
            Timber.tag(TAG).i("⏩ [AUTO] 上一段已入库，立即开始新会话")
            startRecordingWork(false, reason = "AUTO_CUT_RESTART")
        } catch (e: Throwable) {
            Timber.tag(TAG).e(e, "%s", "❌ [AUTO] 到时切断并开新录失败: ${e.message}")
        }
    }

}
