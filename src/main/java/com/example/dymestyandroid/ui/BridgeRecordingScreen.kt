/*
 * Helpers for a recording screen that drives a recording service purely through intents and reads
 * back its state from the "rec_state" shared preferences. Each control action is one intent action
 * sent to the same service. Shown state comes from readServiceSp, and effectiveElapsedMs turns
 * that snapshot into a live elapsed time. RecordControlButton is the glass-capsule button used for
 * the controls.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.rennorio.blebridge.rec.RecordingService
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.pressScale
import com.example.dymestyandroid.ui.theme.AppDimens

private const val TAG = "BridgeRecordingScreen"

// ── 广播 action / extra ──────────────────────────────────────────────
private const val ACTION_LEVEL = "com.example.dymestyandroid.recorder.LEVEL"
private const val ACTION_RECORD_COMPLETE = "com.rennorio.blebridge.action.RECORD_COMPLETE"
private const val ACTION_RECORD_INGESTED = "com.example.dymestyandroid.action.RECORD_INGESTED"
private const val EXTRA_DB = "db"

private const val QUERY_RETRY_COUNT = 4
private const val QUERY_RETRY_DELAY_MS: Long = 250L

private const val START_PROCESSING_TIMEOUT_MS: Long = 15_000L // 开始录制处理态保底超时（启录全链路）
private const val STOP_PROCESSING_REQUERY_MS: Long = 15_000L // 兜底：SP 仍显示 true 时重新 QUERY

/**
 * Elapsed time is the stored accumulated time plus the time since the current segment began. For
 * example, accumulatedMs 5000, segmentT0Er 1000 and nowEr 4000 give 8000. A segmentT0Er of 0 adds
 * no running time, and not recording or a missing or non-positive start gives 0.
 */
private fun effectiveElapsedMs(
    isRecording: Boolean,
    startedAt: Long?,
    accumulatedMs: Long,
    segmentT0Er: Long,
    nowEr: Long = SystemClock.elapsedRealtime(),
): Long {
    if (!isRecording) return 0L
    // A null start means the service never recorded a start time, so nothing is counted.
    val started = startedAt ?: return 0L
    if (started <= 0L) return 0L
    val runningMs = if (segmentT0Er > 0L) {
        (nowEr - segmentT0Er).coerceAtLeast(0L)
    } else {
        0L
    }
    return (accumulatedMs + runningMs).coerceAtLeast(0L)
}

// 读取兼容：同时读取 camelCase（service 正式），fallback 到历史 snake_case
private fun readServiceSp(context: Context): ServiceState {
    // The camelCase key wins whenever it exists, even when its value is false, so a leftover
    // snake_case value is then ignored.
    val sp: SharedPreferences =
        context.getSharedPreferences("rec_state", Context.MODE_PRIVATE)
    val camelRec = sp.contains("isRecording")
    val snakeRec = sp.contains("is_recording")
    val isRecording = when {
        camelRec -> sp.getBoolean("isRecording", false)
        snakeRec -> sp.getBoolean("is_recording", false)
        else -> false
    }
    val startedAt = when {
        sp.contains("startedAt") -> sp.getLong("startedAt", 0L)
        sp.contains("started_at") -> sp.getLong("started_at", 0L)
        else -> 0L
    }.takeIf { it > 0L }
    // Unlike isRecording and startedAt, the paused flag has no snake_case fallback.
    val isPaused = sp.getBoolean("isPaused", false)
    // 优先读 currentElapsedMs（SP key 名 "recordedAccumulatedMs"）。
    // 读不到（值为 -1）时才 fallback 回 elapsedMs（clamp 0）。
    val recordedAccumulatedMsRaw = sp.getLong("recordedAccumulatedMs", -1L)
    // Using -1 as the default tells a missing key apart from a real stored 0, which must still win
    // over elapsedMs.
    val currentElapsedMs = if (recordedAccumulatedMsRaw >= 0L) recordedAccumulatedMsRaw else {
        sp.getLong("elapsedMs", 0L).coerceAtLeast(0L)
    }
    // recordedSegmentT0Er：本段 ER 起点。paused 时归零。
    val recordedSegmentT0Er = if (isPaused) 0L else sp.getLong("segmentT0Er", 0L)
    return ServiceState(
        serviceIsRecording = isRecording,
        serviceStartedAt = startedAt,
        serviceIsPaused = isPaused,
        currentElapsedMs = currentElapsedMs,
        segmentT0Er = recordedSegmentT0Er,
    )
}

private fun queryServiceState(context: Context) {
    val i = Intent(context, RecordingService::class.java).apply {
        action = "com.rennorio.blebridge.action.QUERY_REC_STATE"
    }
    // Each request is sent with startForegroundService, so the call also works while the service
    // is not yet running.
    context.startForegroundService(i)
}

private fun requestStartByService(context: Context) {
    val i = Intent(context, RecordingService::class.java).apply {
        action = "com.rennorio.blebridge.action.START_RECORD"
    }
    context.startForegroundService(i)
}

private fun requestStopByService(context: Context) {
    val i = Intent(context, RecordingService::class.java).apply {
        action = "com.rennorio.blebridge.action.STOP_RECORD"
        // The stop intent carries a reason tag that marks the stop as coming from this screen.
        putExtra("stopReason", "ui_bridge_recording_stop")
    }
    context.startForegroundService(i)
}

private fun requestPauseByService(context: Context) {
    val i = Intent(context, RecordingService::class.java).apply {
        action = "com.rennorio.blebridge.action.PAUSE_RECORD"
    }
    context.startForegroundService(i)
}

private fun requestResumeByService(context: Context) {
    val i = Intent(context, RecordingService::class.java).apply {
        action = "com.rennorio.blebridge.action.RESUME_RECORD"
    }
    context.startForegroundService(i)
}

@Composable
private fun RecordControlButton(
    painter: Painter,
    contentDescription: String,
    onClick: () -> Unit,
    iconOffsetX: Dp = 0.dp,
) {
    // One interaction source is shared by pressScale and clickable, so a press on the button
    // drives the scale effect. indication = null turns off the default ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val buttonSize = AppDimens.recordControlButtonSize

    val modifier = Modifier
        .size(buttonSize)
        .pressScale(interactionSource = interactionSource, pressedScale = 1.08f)

    GlassCapsule(
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        ),
        height = buttonSize,
        isDark = true,
    ) {
        Image(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp).offset(x = iconOffsetX),
        )
    }
}
