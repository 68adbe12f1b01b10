/*
 * Wires the recording screen's pause/resume control and its recent-recordings side sheet to shared
 * Compose state. The pause handler updates local timing state at once, then asks the service to
 * pause or resume, and finally refreshes the BLE recording flag in a coroutine. The side sheet
 * content builds remembered callbacks that close the sheet, open a recording's detail, retry a
 * cloud download, or pop back to the previous screen on its recording tab.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.recorder.RecordingSessionGate
import com.example.dymestyandroid.service.BridgeRecordingOverlayTicker
import com.example.dymestyandroid.storage.UserPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast

/**
 * Pause/resume tap: when already paused, toggles the pause menu if the pause sheet is shown,
 * otherwise asks the service to resume. When running, freezes the elapsed time, shows the
 * pause sheet and asks the service to pause.
 */
private fun onPauseResumeClick(
    context: Context,
    scope: CoroutineScope,
    isPaused: MutableState<Boolean>,
    isPauseSheetShown: MutableState<Boolean>,
    isPauseMenuOpen: MutableState<Boolean>,
    recordingStartedAtMs: MutableState<Long?>,
    isRecording: MutableState<Boolean>,
    elapsedMs: MutableState<Long>,
    pausedOffsetMs: MutableState<Long>,
    seconds: MutableState<Int>,
    progress: MutableFloatState,
    bleRecState: MutableState<Boolean>,
) {
    if (isPaused.value) {
        if (isPauseSheetShown.value) {
            isPauseMenuOpen.value = !isPauseMenuOpen.value
        } else {
            requestResumeByService(context)
        }
    } else {
        val startedAt = recordingStartedAtMs.value
        // Local timing is frozen only when recording with a positive start time; otherwise only
        // the pause request below is sent.
        if (isRecording.value && startedAt != null && startedAt > 0L) {
            // Clamping to zero keeps the frozen time from going negative if the computed span is
            // below zero.
            val elapsed = effectiveElapsedMs(true, startedAt, elapsedMs.value, pausedOffsetMs.value)
                .coerceAtLeast(0L)
            // Taking the minimum keeps the display from jumping forward on pause: seconds 12 with
            // 12,900 ms elapsed stays 12, and progress 13.5 becomes 12.9.
            val secs = minOf(seconds.value, (elapsed / 1000L).toInt()).coerceAtLeast(0)
            isPaused.value = true
            elapsedMs.value = elapsed
            // The offset has already gone into effectiveElapsedMs above, so it is cleared once the
            // elapsed value is frozen.
            pausedOffsetMs.value = 0L
            seconds.value = secs
            progress.floatValue = minOf(progress.floatValue, elapsed / 1000f)
            isPauseSheetShown.value = true
            isPauseMenuOpen.value = false
            // The overlay receives the same frozen elapsed value, so it shows the same time as the
            // screen.
            BridgeRecordingOverlayTicker.onBleRecState(context, true, startedAt, true, elapsed, 0L)
        }
        // The service is asked to pause even when no local freeze happened.
        requestPauseByService(context)
    }
    // Both branches end by re-reading the BLE recording state into bleRecState.
    scope.launch {
        syncBleRecState(context, bleRecState)
    }
}

@Composable
private fun RecentSideSheetContent(
    capturedAudioUris: Map<String, String>,
    downloadProgress: SnapshotStateMap<String, Float>,
    downloadError: SnapshotStateMap<String, String>,
    context: Context,
    navController: NavHostController,
    scope: CoroutineScope,
    user: UserPrefs.User,
    service: Service,
    isSideSheetOpen: MutableState<Boolean>,
    recordings: MutableState<List<RecordingEntity>>,
    recordingsLoading: MutableState<Boolean>,
    isDetailOpen: MutableState<Boolean>,
    selectedTab: MutableIntState,
) {
    // Remembered lambdas keep the same identity across recompositions, so RecentSideSheet receives
    // stable callbacks.
    val onDismiss = remember { { isSideSheetOpen.value = false } }
    val onSelectRecording = remember(context, navController) {
        { rec: RecordingEntity ->
            isSideSheetOpen.value = false
            isDetailOpen.value = false
            RecordingSessionGate.tryNavigateToRecordDetail(context, navController, rec.id)
        }
    }
    // Re-created whenever any captured dependency changes, so a retry always uses the current user
    // and service.
    val onRetryCloudDownload = remember(context, navController, scope, user, service) {
        { rec: RecordingEntity ->
            startCloudDownload(context, navController, scope, user, service, rec)
        }
    }
    // Closes the sheet and returns to the previous screen on its recording tab.
    val onDismissSideSheet = remember(navController) {
        {
            isSideSheetOpen.value = false
            isDetailOpen.value = false
            // The tab hints go to the previous entry's saved state before popping; with no
            // previous entry, only the pop runs.
            navController.previousBackStackEntry?.savedStateHandle?.let { handle ->
                handle["switch_tab"] = 1
                handle["switch_recording_sub_tab"] = "Recording"
            }
            navController.popBackStack()
            // Unit makes the lambda return Unit instead of popBackStack's Boolean.
            Unit
        }
    }
    // State values are read here, so the sheet recomposes whenever they change.
    RecentSideSheet(
        isOpen = isSideSheetOpen.value,
        onDismiss = onDismiss,
        recordings = recordings.value,
        recordingsLoading = recordingsLoading.value,
        capturedAudioUris = capturedAudioUris,
        downloadProgress = downloadProgress,
        downloadError = downloadError,
        onSelectRecording = onSelectRecording,
        onRetryCloudDownload = onRetryCloudDownload,
        onDismissSideSheet = onDismissSideSheet,
        selectedTab = selectedTab.intValue,
    )
}
