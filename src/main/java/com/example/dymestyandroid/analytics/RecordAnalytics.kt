/*
 * Sends recording-screen analytics events through EventLogger, each tagged with the model and
 * firmware of the connected glasses, or with nulls when none is connected. Most actions go through
 * one private helper that fixes module and page and takes an action name, a result code, an
 * optional duration and an optional ext map. A set of volatile deadlines lets callers skip a
 * glasses start or stop event that falls within 3000 ms of a UI action or of a previous glasses
 * report. Callers check shouldReportGlassesStart or shouldReportGlassesStop first, then call the
 * matching mark method once the event has been reported. A separately stored glasses start time is
 * set by rememberGlassesStartedAt and read once by consumeGlassesDurationMs.
 */
package com.example.dymestyandroid.analytics

import android.content.Context
import com.example.dymestyandroid.device.DeviceInfoManager

/**
 * 录音相关埋点。
 *
 * start/stop 的 source：[SOURCE_BUTTON] / [SOURCE_GLASSES] / [SOURCE_VOICE_ASSISTANT]
 */
object RecordAnalytics {

    const val MODULE = "record"
    const val PAGE = "AIRecordingViewController"
    const val PAGE_APP_DELEGATE = "AppDelegate"

    /**
     * These are the values callers pass as source to logStart and logStop, where they are sent
     * under the ext key "source".
     */
    const val SOURCE_BUTTON = "button"
    const val SOURCE_GLASSES = "glasses"
    const val SOURCE_VOICE_ASSISTANT = "voice_assistant"

    private const val UNKNOWN_PLACEHOLDER = "unkown"

    /**
     * Both fields are null only when no glasses are connected; when connected, each holds a value
     * or the placeholder.
     */
    data class GlassesFields(
        val model: String? = null,
        val firmware: String? = null,
    )

    /** 眼镜已连接时提供 model / firmware；未连接时都为 null */
    fun glassesFields(): GlassesFields {
        if (!DeviceInfoManager.isConnected) {
            return GlassesFields()
        }
        val model = DeviceInfoManager.deviceType.ifBlank { UNKNOWN_PLACEHOLDER }
        /**
         * A blank version is turned into null and then replaced, so when connected the firmware is
         * never blank or null.
         */
        val firmware = DeviceInfoManager.version.ifBlank { null } ?: UNKNOWN_PLACEHOLDER
        return GlassesFields(model = model, firmware = firmware)
    }

    /** UI 操作与眼镜上报之间的抑制窗口（毫秒），窗口内眼镜开始/停止不再上报 */
    private const val UI_SUPPRESS_MS = 3000L

    /**
     * Each deadline is an epoch-millisecond time; the initial 0 means reporting is allowed until
     * the first mark call.
     */
    @Volatile private var suppressGlassesStartUntilMs = 0L

    @Volatile private var suppressGlassesStopUntilMs = 0L

    /**
     * This holds 0 when no glasses start time is stored, which consumeGlassesDurationMs treats as
     * no duration.
     */
    @Volatile private var lastGlassesRecordStartedAtMs = 0L

    fun markUiStart() {
        suppressGlassesStartUntilMs = System.currentTimeMillis() + UI_SUPPRESS_MS
        // A UI start also blocks a glasses stop, so a stop that arrives within the window after a
        // UI start is not reported either; a start at t=10000 blocks both until t=13000.
        suppressGlassesStopUntilMs = System.currentTimeMillis() + UI_SUPPRESS_MS
    }

    /** UI 停止后调用，抑制窗口内眼镜停止不上报 */
    fun markUiStop() {
        suppressGlassesStopUntilMs = System.currentTimeMillis() + UI_SUPPRESS_MS
    }

    /** 眼镜开始已上报后调用，抑制窗口内不重复上报 */
    fun markGlassesStartReported() {
        suppressGlassesStartUntilMs = System.currentTimeMillis() + UI_SUPPRESS_MS
    }

    /** 眼镜停止已上报后调用 */
    fun markGlassesStopReported() {
        suppressGlassesStopUntilMs = System.currentTimeMillis() + UI_SUPPRESS_MS
    }

    /**
     * This returns true once the clock reaches the deadline, so a mark at t=10000 gives false at
     * 12999 and true at 13000.
     */
    fun shouldReportGlassesStart(): Boolean =
        System.currentTimeMillis() >= suppressGlassesStartUntilMs

    fun shouldReportGlassesStop(): Boolean =
        System.currentTimeMillis() >= suppressGlassesStopUntilMs

    fun rememberGlassesStartedAt(startedAtMs: Long) {
        // Zero or negative times are ignored, so any earlier stored start time is kept.
        if (startedAtMs > 0L) {
            lastGlassesRecordStartedAtMs = startedAtMs
        }
    }

    fun consumeGlassesDurationMs(nowMs: Long = System.currentTimeMillis()): Int? {
        val started = lastGlassesRecordStartedAtMs
        // The stored time is cleared before the check, so each start yields at most one duration
        // and a second call returns null.
        lastGlassesRecordStartedAtMs = 0L
        if (started <= 0L) return null
        // Example: a start at 1000 and now at 4500 give 3500; a clock earlier than the start gives
        // 0; a gap above Int.MAX_VALUE ms is clamped to it.
        return (nowMs - started).coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    fun logEnter(context: Context, uid: Long? = null) {
        val g = glassesFields()
        EventLogger.log(
            context = context,
            uid = uid,
            module = MODULE,
            action = "enter_page",
            page = PAGE,
            result = 1,
            glassesModel = g.model,
            glassesFirmware = g.firmware,
        )
    }

    fun logLeave(context: Context, uid: Long? = null) {
        val g = glassesFields()
        EventLogger.log(
            context = context,
            uid = uid,
            module = MODULE,
            action = "leave_page",
            page = PAGE,
            result = 1,
            glassesModel = g.model,
            glassesFirmware = g.firmware,
        )
    }

    /**
     * @param source 录音来源
     */
    fun logStart(context: Context, source: String, uid: Long? = null) {
        // Unlike logGlassesStart, this event carries the caller-given source in ext.
        val g = glassesFields()
        EventLogger.log(
            context = context,
            uid = uid,
            module = MODULE,
            action = "start_record",
            page = PAGE,
            result = 1,
            ext = mapOf("source" to source),
            glassesModel = g.model,
            glassesFirmware = g.firmware,
        )
    }

    /**
     * @param source 录音来源
     */
    fun logStop(
        context: Context,
        source: String,
        durationMs: Int? = null,
        uid: Long? = null,
    ) {
        // The duration is optional and is passed through unchanged; callers may take it from
        // consumeGlassesDurationMs.
        val g = glassesFields()
        EventLogger.log(
            context = context,
            uid = uid,
            module = MODULE,
            action = "stop_record",
            page = PAGE,
            result = 1,
            durationMs = durationMs,
            ext = mapOf("source" to source),
            glassesModel = g.model,
            glassesFirmware = g.firmware,
        )
    }

    /**
     * 眼镜侧开始录音。
     */
    fun logGlassesStart(context: Context, uid: Long? = null) {
        val g = glassesFields()
        EventLogger.log(
            context = context,
            uid = uid,
            module = MODULE,
            action = "glasses_start_record",
            page = PAGE,
            result = 1,
            glassesModel = g.model,
            glassesFirmware = g.firmware,
        )
    }

    /**
     * 眼镜侧结束录音。
     */
    fun logGlassesStop(context: Context, durationMs: Int? = null, uid: Long? = null) {
        val g = glassesFields()
        EventLogger.log(
            context = context,
            uid = uid,
            module = MODULE,
            action = "glasses_stop_record",
            page = PAGE,
            result = 1,
            durationMs = durationMs,
            glassesModel = g.model,
            glassesFirmware = g.firmware,
        )
    }

    /**
     * 用户暂停录音
     */
    fun logPause(context: Context, durationMs: Int?, uid: Long? = null) =
        logRecordingPage(context, "pause_record", uid, 1, durationMs, null)

    /**
     * 用户继续录音
     */
    fun logResume(context: Context, durationMs: Int?, uid: Long? = null) =
        logRecordingPage(context, "resume_record", uid, 1, durationMs, null)

    /**
     * 墙钟短录音但文件已保留
     */
    fun logRecordShortWallButFileKept(
        context: Context,
        durationMs: Int,
        uid: Long? = null,
    ) =
        logRecordingPage(
            context,
            "record_short_wall_but_file_kept",
            uid,
            1,
            durationMs,
            null,
        )

    /**
     * 录音停止时挽救成功
     */
    fun logRecordStopSalvaged(context: Context, durationMs: Int?, uid: Long? = null) =
        logRecordingPage(context, "record_stop_salvaged", uid, 1, durationMs, null)

    /**
     * 录音会话挽救成功
     */
    fun logRecordSessionSalvaged(context: Context, uid: Long? = null) =
        logRecordingPage(context, "record_session_salvaged", uid, 1, null, null)

    /**
     * 录音失败
     */
    fun logRecordFail(
        context: Context,
        reason: String,
        uid: Long? = null,
        ext: Map<String, String>? = null,
    ) {
        // The caller's map is copied, so adding "reason" does not change it, and a non-blank
        // reason replaces any "reason" key already in ext.
        val mergedExt = ext?.toMutableMap() ?: mutableMapOf()
        if (reason.isNotBlank()) mergedExt["reason"] = reason
        // The result is 0 for failures, and an ext that ends up empty is sent as null.
        logRecordingPage(
            context,
            "record_fail",
            uid,
            0,
            null,
            mergedExt.ifEmpty { null },
        )
    }

    /**
     * The shared path for most actions: it fills in glasses fields, module and PAGE, and forwards
     * result, duration and ext unchanged.
     */
    private fun logRecordingPage(
        context: Context,
        action: String,
        uid: Long?,
        result: Int?,
        durationMs: Int?,
        ext: Map<String, String>?,
    ) {
        val g = glassesFields()
        EventLogger.log(
            context = context,
            uid = uid,
            module = MODULE,
            action = action,
            page = PAGE,
            result = result,
            durationMs = durationMs,
            ext = ext,
            glassesModel = g.model,
            glassesFirmware = g.firmware,
        )
    }

    /** 自动分段保存 */
    fun logAutoSegmentSave(context: Context, durationMs: Int, uid: Long? = null) =
        logRecordingPage(context, "auto_segment_save", uid, 1, durationMs, null)

    /** 自动分段放弃 */
    fun logAutoSegmentDiscard(context: Context, uid: Long? = null, reason: String? = null) {
        // A null or blank reason sends no ext at all, and the result 0 marks the segment as
        // discarded.
        logRecordingPage(
            context,
            "auto_segment_discard",
            uid,
            0,
            null,
            reason?.takeIf { it.isNotBlank() }?.let { mapOf("reason" to it) },
        )
    }

    /** 录音 UI 状态不同步时重置 */
    fun logRecordUiDesyncReset(context: Context, uid: Long? = null) =
        logRecordingPage(context, "record_ui_desync_reset", uid, 0, null, null)

    /**
     * 检测到未处理的录音
     */
    fun logPendingRecordingDetected(
        context: Context,
        source: String,
        file: String,
        uid: Long? = null,
    ) {
        // This event uses PAGE_APP_DELEGATE instead of PAGE and sends both source and file in ext.
        val g = glassesFields()
        EventLogger.log(
            context = context,
            uid = uid,
            module = MODULE,
            action = "pending_recording_detected",
            page = PAGE_APP_DELEGATE,
            result = 1,
            ext = mapOf("source" to source, "file" to file),
            glassesModel = g.model,
            glassesFirmware = g.firmware,
        )
    }
}
