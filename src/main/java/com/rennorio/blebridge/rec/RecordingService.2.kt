/*
 * Keeps a recording session alive across service death by saving it as paused and later either
 * resuming it or marking it for automatic finalization. When the service is destroyed,
 * snapshotSessionAsPausedForDeath seals the live segment under recMutex and writes the session to
 * shared preferences as paused. On the next create, tryRecoverSessionFromSp reads that state,
 * rebuilds the segment list from disk with help from collectOrphanSegmentPaths, and chooses
 * between resuming and auto-finalizing. The volatile flags and counters below are the state both
 * paths read and write, and recFgsLog copies log lines into the daily log file.
 */
package com.rennorio.blebridge.rec

import android.app.Service
import android.os.SystemClock
import com.rennorio.blebridge.audio.CaptureAudioPipeline
import com.rennorio.blebridge.logging.BridgeDailyLog
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class RecordingService : Service() {
    internal val TAG: String

    /**
     * Recovery resets this to false, so a restored session starts without a pending manual stop.
     */
    @Volatile
    private var manualStopRequested = false

    @Volatile
    internal var usingPhoneMic: Boolean = true

    @Volatile
    internal var didAutoSwitchToGlassesMic: Boolean = false

    /** 自动暂停发生时所用的麦（true=手机麦） */
    @Volatile
    private var pausedWhileUsingPhoneMic: Boolean = false

    /** true=暂停由音频焦点触发 */
    @Volatile
    private var pausedByAudioFocus: Boolean = false

    /**
     * Destroy sets this when the session was actively recording, and recovery reads the
     * "pendingAutoFinalize" key as one of three triggers for auto-finalizing.
     */
    @Volatile
    private var pendingAutoFinalize: Boolean = false

    /**
     * Raised together with pendingAutoFinalize when recovery picks auto-finalize, and cleared when
     * it restores a paused session.
     */
    @Volatile
    private var autoFinalizingInProgress: Boolean = false

    /**
     * Recovery records all three triggers here, e.g.
     * "onCreate_auto_finalize:pendingFlag=false,wasPaused=true,rebooted=true".
     */
    @Volatile
    private var finalizeReason: String? = null

    /**
     * Recovery always leaves this true, whichever path it takes.
     */
    @Volatile
    private var isPaused = false
    /**
     * Wall-clock milliseconds; when no positive value was saved, recovery stamps the current time.
     */
    private var pausedAt = 0L
    private var pausedTotalMs = 0L
    /**
     * Restored from "recordedAccumulatedMs"; when that key is absent, the -1 default triggers a
     * fallback to "elapsedMs".
     */
    private var recordedAccumulatedMs = 0L
    /**
     * A value of zero or less means there is no session, and destroy then clears everything
     * instead of snapshotting.
     */
    internal var sessionStartedAt = 0L
    private var sessionId: String? = null
    /**
     * Kept in recording order without duplicates, because recovery fills it from a LinkedHashSet.
     */
    private val segmentPaths = mutableListOf<String>()
    /**
     * Non-null only while a segment is being written; destroy seals only in that case, and
     * recovery always sets it to null.
     */
    internal var capturePipeline: CaptureAudioPipeline? = null
    private var currentFile: File? = null
    private var currentSegmentStartedAt = 0L
    private var segmentIndex = 0
    private var segmentT0Er = 0L
    /**
     * The destroy snapshot holds this lock for its whole body, so the *Locked helpers run inside
     * it.
     */
    private val recMutex = Mutex()
    /**
     * Largest gap in milliseconds allowed between a file's last-modified time and the anchor for a
     * conservative orphan claim.
     */
    private val ORPHAN_CLAIM_WINDOW_MS: Long

    /**
     * 从 SP 还原录音会话（总以暂停状态还原）。
     * 返回 "onCreate_auto_finalize" / "onCreate_restore_paused"；无可恢复会话时返回 null。
     */
    private fun tryRecoverSessionFromSp(): String? {
        val p = recSp()
        val wasRecording = p.getBoolean("isRecording", false)
        val persistedStartedAt = p.getLong("startedAt", 0L)
        // A leftover isRecording flag with no positive start time counts as no session.
        if (!wasRecording || persistedStartedAt <= 0L) return null

        val pendingFinalize = p.getBoolean("pendingAutoFinalize", false)
        val wasPaused = p.getBoolean("isPaused", false)
        val id = p.getString("sessionId", "").orEmpty()
        val segCsv = p.getString("segmentPaths", "").orEmpty()
        // Paths are stored one per line; blank entries, missing files and zero-byte files are
        // dropped, and the mutable set lets orphans be appended later.
        val segSet = segCsv.split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { File(it) }
            .filter { it.exists() && it.length() > 0L }
            .map { it.absolutePath }
            .toCollection(LinkedHashSet())

        val stateUpdatedAt = p.getLong("stateUpdatedAt", 0L)
        // The -1 default marks a missing key and selects the wall-clock fallback below.
        val storedElapsedRealtime = p.getLong("stateElapsedRealtime", -1L)
        val nowElapsedRealtime = SystemClock.elapsedRealtime()
        // 有存下的 elapsedRealtime 时看它是否回退；否则看状态时间是否早于估算的开机时刻
        val rebootedSinceState = if (storedElapsedRealtime >= 0L) {
            // Example: saved 5,000,000 and now 120,000 means the monotonic clock restarted. In the
            // fallback, wall time 1,000,000,000 with 200,000 elapsed puts boot at 999,800,000, so
            // a state saved at 999,700,000 counts as rebooted.
            nowElapsedRealtime < storedElapsedRealtime
        } else {
            stateUpdatedAt > 0L &&
                stateUpdatedAt < System.currentTimeMillis() - nowElapsedRealtime
        }
        // Only a session that was already paused within the same boot, with no pending flag, is
        // resumed; all other cases are finalized.
        val shouldAutoFinalizeOnOpen =
            pendingFinalize || !wasPaused || rebootedSinceState

        // The hint is checked here only for non-blankness, and its file is checked later during
        // orphan claiming.
        if (id.isEmpty() && segSet.isEmpty() && p.getString("currentFilePath", "").isNullOrBlank()) {
            Timber.tag(TAG).w("♻️ restore: isRecording but no sessionId/paths")
            return null
        }

        // A lost id becomes the first 16 hex characters of a random UUID with the dashes removed.
        val restoredId = id.ifEmpty {
            UUID.randomUUID().toString().replace("-", "").take(16)
        }
        val hintPath = p.getString("currentFilePath", "").orEmpty().ifBlank { null }

        // 在 SP 记录的段之外，从磁盘认领孤儿段
        val conservativeClaim = segSet.isEmpty()
        val orphanPaths = collectOrphanSegmentPaths(
            sessionId = restoredId,
            known = segSet,
            currentFileHint = hintPath,
            stateUpdatedAt = stateUpdatedAt,
            allowConservativeClaim = conservativeClaim,
        )
        segSet.addAll(orphanPaths)

        // An id alone is not enough; with no playable file after claiming, the session is dropped.
        if (segSet.isEmpty()) {
            Timber.tag(TAG).w("♻️ restore: isRecording but no playable segment files on disk")
            return null
        }

        sessionId = restoredId
        sessionStartedAt = persistedStartedAt
        segmentPaths.clear()
        segmentPaths.addAll(segSet)
        val persistedIdx = p.getInt("segmentIndex", (segSet.size - 1).coerceAtLeast(0))
        // The index is never below the last position, e.g. a saved value of 1 with 4 segments
        // becomes 3.
        segmentIndex = persistedIdx.coerceAtLeast(segSet.size - 1)
        pausedTotalMs = p.getLong("pausedTotalMs", 0L).coerceAtLeast(0L)
        recordedAccumulatedMs = p.getLong("recordedAccumulatedMs", -1L).let { acc ->
            if (acc < 0L) p.getLong("elapsedMs", 0L).coerceAtLeast(0L) else acc
        }
        segmentT0Er = 0L
        usingPhoneMic = p.getBoolean("usingPhoneMic", true)
        didAutoSwitchToGlassesMic = false
        pausedWhileUsingPhoneMic = usingPhoneMic
        val restoredPausedAt = p.getLong("pausedAt", 0L)
        capturePipeline = null
        currentFile = null
        currentSegmentStartedAt = 0L
        manualStopRequested = false

        isPaused = true
        pausedAt = if (restoredPausedAt > 0L) restoredPausedAt else System.currentTimeMillis()
        // The audio-focus cause carries over only if the session was already paused before death;
        // a session that was recording is restored paused without that cause.
        pausedByAudioFocus = wasPaused && p.getBoolean("pausedByAudioFocus", false)

        val wallNowRecover = System.currentTimeMillis()
        // Estimated wall-clock boot time, used only in the log lines.
        val bootApprox = wallNowRecover - nowElapsedRealtime
        val effNowRecover = effectiveElapsedMs()
        Timber.tag(TAG).w(
            "♻️ RECOVER_DECISION id=${this.sessionId} rebooted=$rebootedSinceState shouldAutoFinalize=$shouldAutoFinalizeOnOpen " +
                "sessionStart=${formatWallClock(persistedStartedAt)} pausedAt=${formatWallClock(pausedAt)} " +
                "stateUpdatedAt=${formatWallClock(stateUpdatedAt)} bootApprox=${formatWallClock(bootApprox)} " +
                "recoverNow=${formatWallClock(wallNowRecover)} storedEr=$storedElapsedRealtime nowEr=$nowElapsedRealtime " +
                "wasPaused=$wasPaused pendingFinalize=$pendingFinalize elapsedMs=$effNowRecover " +
                "accumMs=$recordedAccumulatedMs pausedTotalMs=$pausedTotalMs segs=${segmentPaths.size}",
        )

        // The session is saved again as recording and paused before returning, and the returned
        // string tells the caller which path was taken.
        if (shouldAutoFinalizeOnOpen) {
            pendingAutoFinalize = true
            autoFinalizingInProgress = true
            persistRecState(
                isRecording = true,
                startedAt = sessionStartedAt,
                paused = true,
                pausedAtMs = pausedAt,
                pausedTotal = pausedTotalMs,
            )
            finalizeReason = "onCreate_auto_finalize:pendingFlag=$pendingFinalize,wasPaused=$wasPaused,rebooted=$rebootedSinceState"
            captureFinalizeElapsedIfNeeded()
            Timber.tag(TAG).w(
                "♻️ STOP_ROOT=$finalizeReason id=${this.sessionId} segs=${segmentPaths.size} " +
                    "sessionStart=${formatWallClock(sessionStartedAt)} pausedAt=${formatWallClock(pausedAt)} " +
                    "recoverNow=" + formatWallClock(wallNowRecover) + " bootApprox=" + formatWallClock(bootApprox) +
                    " （非暂停死亡/pending/关机重启 → 自动入库；不是断连切手机麦）",
            )
            return "onCreate_auto_finalize"
        }

        pendingAutoFinalize = false
        autoFinalizingInProgress = false
        persistRecState(
            isRecording = true,
            startedAt = sessionStartedAt,
            paused = true,
            pausedAtMs = pausedAt,
            pausedTotal = pausedTotalMs,
        )
        Timber.tag(TAG).i(
            "♻️ restored paused session id=${this.sessionId} segs=${segmentPaths.size} " +
                "sessionStart=${formatWallClock(sessionStartedAt)} pausedAt=${formatWallClock(pausedAt)} " +
                "recoverNow=${formatWallClock(wallNowRecover)} " +
                "accum=$recordedAccumulatedMs elapsed=$effNowRecover byAudioFocus=$pausedByAudioFocus（进程死亡未重启，可续录）",
        )
        if (pausedByAudioFocus) requestAudioFocus()
        return "onCreate_restore_paused"
    }

    /**
     * 认领不在 [known] 中的孤儿段：先看 currentFileHint；若允许保守认领且尚无任何段，
     * 再从 recordings 目录认领修改时间在 [stateUpdatedAt] 附近窗口内的可播放 m4a 段。
     */
    private fun collectOrphanSegmentPaths(
        sessionId: String,
        known: Set<String>,
        currentFileHint: String?,
        stateUpdatedAt: Long,
        allowConservativeClaim: Boolean,
    ): List<String> {
        // Insertion order keeps the hint first, followed by disk files sorted by modification
        // time.
        val claimed = LinkedHashSet<String>()
        // A file is claimed only if it is new to both sets, exists, is non-empty and passes
        // RecordingSegmentMerger.isPlayableAacM4a.
        fun tryAdd(file: File?, reason: String) {
            val path = file?.absolutePath ?: return
            if (known.contains(path) || claimed.contains(path)) return
            if (!file.exists() || file.length() <= 0L) return
            if (!RecordingSegmentMerger.isPlayableAacM4a(file)) {
                Timber.tag(TAG).w("♻️ orphan skip unplayable ($reason): ${file.name}")
                return
            }
            claimed.add(path)
            Timber.tag(TAG).i("♻️ orphan claim ($reason): ${file.name} size=${file.length()}")
        }
        tryAdd(currentFileHint?.takeIf { it.isNotBlank() }?.let { File(it) }, "currentFilePath")

        val recDir = File(getExternalFilesDir(null), "recordings")
        // The directory scan runs only when it is allowed, the hint claimed nothing, and no
        // segment is known.
        if (allowConservativeClaim && claimed.isEmpty() && known.isEmpty() && recDir.isDirectory) {
            // Without a saved state time, files near the current time are matched instead.
            val anchor = if (stateUpdatedAt > 0L) stateUpdatedAt else System.currentTimeMillis()
            // Merged outputs and "_head_tmp_" files are excluded. A file modified 3,000 ms before
            // the anchor has a distance of 3,000 and is kept only if the window is at least that
            // large.
            recDir.listFiles()
                ?.asSequence()
                ?.filter { f ->
                    f.isFile &&
                        isLocalRecordingDiskName(f.name) &&
                        f.name.endsWith(".m4a") &&
                        !f.name.contains("_merged") &&
                        !f.name.contains("_head_tmp_")
                }
                ?.filter { f -> kotlin.math.abs(f.lastModified() - anchor) <= ORPHAN_CLAIM_WINDOW_MS }
                ?.sortedBy { it.lastModified() }
                ?.toList()
                .orEmpty()
                .forEach { f -> tryAdd(f, "conservative") }
        }
        return claimed.toList()
    }

    /**
     * 服务销毁时封口当前段，并把会话存为暂停状态，供下次 onCreate [tryRecoverSessionFromSp] 恢复或自动入库；
     * 无有效会话时清空状态。
     */
    private fun snapshotSessionAsPausedForDeath() {
        try {
            // runBlocking holds the calling thread until the locked snapshot finishes, so
            // destruction continues only after the state is saved.
            runBlocking {
                recMutex.withLock {
                    // Computed before isPaused is changed below, so it reflects whether recording
                    // was live at destroy time.
                    val wasActive = !isPaused && sessionStartedAt > 0L
                    if (capturePipeline != null) {
                        sealCurrentSegmentLocked("onDestroy")
                    }
                    // With no start time or no segment, nothing is worth restoring, so the state
                    // is cleared and saved as not recording.
                    if (sessionStartedAt <= 0L || segmentPaths.isEmpty()) {
                        clearSessionLocked()
                        persistRecState(isRecording = false, startedAt = null)
                        replyRecState("onDestroy_idle")
                        return@withLock
                    }
                    val now = System.currentTimeMillis()
                    // An active session is paused now, while an already-paused one keeps its
                    // original pausedAt unless that was never set.
                    if (!isPaused) {
                        isPaused = true
                        pausedAt = now
                    } else if (pausedAt <= 0L) {
                        pausedAt = now
                    }
                    // Active session => next onCreate may auto-finalize.
                    pendingAutoFinalize = wasActive
                    persistRecState(
                        isRecording = true,
                        startedAt = sessionStartedAt,
                        paused = true,
                        pausedAtMs = pausedAt,
                        pausedTotal = pausedTotalMs,
                    )
                    replyRecState(if (wasActive) "onDestroy_pending_finalize" else "onDestroy_paused")
                    Timber.tag(TAG).w(
                        "♻️ onDestroy snapshot STOP_HINT=${if (wasActive) "next_onCreate_may_auto_finalize" else "next_onCreate_restore_paused_unless_reboot"} " +
                            "segs=${segmentPaths.size} pendingAutoFinalize=$pendingAutoFinalize wasActive=$wasActive",
                    )
                }
            }
        } catch (t: Throwable) {
            // Any failure is logged and swallowed so that service destruction still goes on.
            Timber.tag(TAG).e(t, "%s", "onDestroy snapshot failed: ${t.message}")
        }
    }

    /**
     * "E" and "W" choose error and warning, and any other level logs as info. The daily-log copy
     * appends the stack trace cut to 4,000 characters.
     */
    private fun recFgsLog(level: String, msg: String, t: Throwable? = null) {
        when (level) {
            "E" -> if (t != null) Timber.tag(TAG).e(t, "%s", msg) else Timber.tag(TAG).e(msg)
            "W" -> Timber.tag(TAG).w(msg)
            else -> Timber.tag(TAG).i(msg)
        }
        val out = if (t != null) "$msg | ${t.stackTraceToString().take(4_000)}" else msg
        BridgeDailyLog.append(applicationContext, level, TAG, out)
    }
}
