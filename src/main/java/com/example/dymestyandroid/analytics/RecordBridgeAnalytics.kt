/*
 * Turns recording-state broadcasts and post-ingest results into RecordAnalytics events. onRecState
 * branches on the reason extra, and onIngest branches on file duration and stop reason. Both pass
 * their events through dedupe, which keeps a single last key and timestamp shared by every event
 * type. Glasses start and stop reports also check RecordAnalytics gates and mark them afterward.
 * Two atomic flags limit pending-recording and salvage reports to once while this object lives.
 */
package com.example.dymestyandroid.analytics

import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 将录音状态广播（REC_STATE）转换为录音埋点。
 * 同一 key 在 [DEDUPE_MS] 内只上报一次。
 */
object RecordBridgeAnalytics {

    /**
     * Window in milliseconds for dedupe: a repeat of the immediately preceding key that arrives
     * sooner than this is dropped.
     */
    private const val DEDUPE_MS = 800L

    /**
     * Last accepted key and its time are written under the object lock in dedupe, so only one key
     * is remembered at a time.
     */
    @Volatile
    private var lastKey: String? = null

    @Volatile
    private var lastAtMs: Long = 0L

    /**
     * Neither flag is cleared here, so each event fires at most once, whichever restore reason
     * arrives first.
     */
    private val pendingRecordingReported = AtomicBoolean(false)
    private val sessionSalvageReported = AtomicBoolean(false)

    fun onRecState(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != "com.rennorio.blebridge.action.REC_STATE") return
        val reason = intent.getStringExtra("reason").orEmpty()
        val stopReason = intent.getStringExtra("stopReason").orEmpty()
        // A missing or negative elapsedMs becomes null, and the pause, resume and stop events
        // receive that null as is.
        val elapsedForEvent =
            intent.getLongExtra("elapsedMs", -1L).takeIf { it >= 0L }?.toInt()?.coerceAtMost(Int.MAX_VALUE)

        when (reason) {
            "start_fail" -> {
                if (dedupe("start_fail")) {
                    RecordAnalytics.logRecordFail(context, "start_fail")
                }
            }
            "ACTION_START_RECORD" -> {
                val startedAt = intent.getLongExtra("startedAt", 0L)
                if (startedAt > 0L) {
                    RecordAnalytics.rememberGlassesStartedAt(startedAt)
                }
                // The key includes startedAt, so a rebroadcast of the same start is suppressed,
                // while a start with a different timestamp passes.
                if (RecordAnalytics.shouldReportGlassesStart() && dedupe("glasses_start:$startedAt")) {
                    RecordAnalytics.logStart(context, "glasses")
                    RecordAnalytics.logGlassesStart(context)
                    RecordAnalytics.markGlassesStartReported()
                }
            }
            "PAUSE", "PAUSE_AUDIO_FOCUS" -> {
                if (dedupe("pause:$elapsedForEvent")) {
                    RecordAnalytics.logPause(context, elapsedForEvent)
                }
            }
            "RESUME", "RESUME_SEGMENT" -> {
                if (dedupe("resume:$elapsedForEvent")) {
                    RecordAnalytics.logResume(context, elapsedForEvent)
                }
            }
            "finalizing", "finalize_ok", "finalize_empty" -> {
                // Only stops whose stopReason contains ble_cmd_0x09 count as glasses stops; all
                // three finalize reasons reach this check, and dedupe collapses their repeats for
                // one stop.
                if (stopReason.contains("ble_cmd_0x09", ignoreCase = true) &&
                    RecordAnalytics.shouldReportGlassesStop() &&
                    dedupe("glasses_stop:$stopReason")
                ) {
                    val fallback = elapsedForEvent
                    // A duration held by RecordAnalytics takes priority; the broadcast elapsed
                    // time is used only when that returns null.
                    val durationMs = RecordAnalytics.consumeGlassesDurationMs() ?: fallback
                    RecordAnalytics.logStop(context, "glasses", durationMs)
                    RecordAnalytics.logGlassesStop(context, durationMs)
                    RecordAnalytics.markGlassesStopReported()
                }
                if (reason == "finalize_empty") {
                    if (stopReason.contains("auto_cut_2h", ignoreCase = true) &&
                        dedupe("auto_segment_discard:$stopReason")
                    ) {
                        RecordAnalytics.logAutoSegmentDiscard(context, reason = stopReason)
                    }
                }
            }
            "onCreate_auto_finalize" -> {
                reportPendingRecording(context, intent, "auto_finalize")
                if (sessionSalvageReported.compareAndSet(false, true)) {
                    RecordAnalytics.logRecordSessionSalvaged(context)
                }
            }
            "onCreate_restore_paused" -> {
                reportPendingRecording(context, intent, "restore_paused")
            }
            else -> {
                return
            }
        }
    }

    /**
     * 录音文件入库后补报抢救停止、短墙钟但保留文件及 2h 自动分段事件。
     */
    fun onIngest(
        context: Context,
        filePath: String,
        durationMs: Long,
        stopReason: String,
        wallElapsedMs: Long,
        salvagedStop: Boolean,
    ) {
        val d = durationMs.toInt().coerceAtMost(Int.MAX_VALUE)
        // A blank stop reason becomes unknown, which never matches auto_cut_2h below.
        val sr = stopReason.ifBlank { "unknown" }
        if (salvagedStop && dedupe("stop_salvaged:$filePath")) {
            RecordAnalytics.logRecordStopSalvaged(context, d)
        }
        // Matches a wall-clock span of 0 to 2999 ms with a recorded duration of at least 3000 ms,
        // so wall 1200 with duration 4500 reports; a negative wall time never matches.
        if (wallElapsedMs in 0L until 3000L && durationMs >= 3000L &&
            dedupe("short_wall_kept:$filePath")
        ) {
            RecordAnalytics.logRecordShortWallButFileKept(context, d)
        }
        // A 2h auto-cut segment counts as saved at 3000 ms or longer and as discarded otherwise,
        // with keys per filePath.
        if (sr.contains("auto_cut_2h", ignoreCase = true)) {
            if (durationMs >= 3000L && dedupe("auto_segment_save:$filePath")) {
                RecordAnalytics.logAutoSegmentSave(context, d)
            } else if (durationMs < 3000L && dedupe("auto_segment_discard_ingest:$filePath")) {
                RecordAnalytics.logAutoSegmentDiscard(context, reason = sr)
            }
        }
    }

    private fun reportPendingRecording(context: Context, intent: Intent, source: String) {
        if (!pendingRecordingReported.compareAndSet(false, true)) {
            return
        }
        val sessionId = intent.getStringExtra("sessionId").orEmpty()
        // Builds a file name from sessionId instead of reading a path; without an id, unknown is
        // reported.
        val filePath = if (sessionId.isNotBlank()) "rec_$sessionId.m4a" else "unknown"
        RecordAnalytics.logPendingRecordingDetected(context, source, filePath)
    }

    /**
     * Returns true and stores the key unless it equals the previous accepted key within DEDUPE_MS.
     * For example, pause:5000 at 0 ms and again at 500 ms is dropped, then passes at 900 ms; any
     * other key in between also lets it pass.
     */
    private fun dedupe(key: String): Boolean {
        val now = System.currentTimeMillis()
        synchronized(this) {
            if (key == lastKey && (now - lastAtMs) < DEDUPE_MS) {
                return false
            }
            lastKey = key
            lastAtMs = now
        }
        return true
    }
}
