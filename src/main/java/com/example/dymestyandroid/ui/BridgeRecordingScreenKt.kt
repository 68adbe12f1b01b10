/*
 * Helpers for the bridge recording screen: thin readers for Compose state, a settings launcher for
 * the overlay permission, a cloud download starter and a lifecycle hook. The download path runs
 * its guards in a fixed order: an existing local file, a missing operation ID, a download already
 * running, then no network. Each of these ends with navigation or a toast before any remote call
 * is made. Only when all guards pass does it launch on the given scope, fetch a presigned URL and
 * hand it to DownloadManager.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import com.rennorio.blebridge.rec.RecordingService
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.diag.ClickAlignLog
import com.example.dymestyandroid.recorder.RecordingSessionGate
import com.example.dymestyandroid.service.FloatingSessionTimerOverlay
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readDownloadIds(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun openPermissionSettingsAndHide(
    context: Context,
    showPermissionDialog: MutableState<Boolean>,
) {
    // The dialog flag is cleared before leaving for settings, so the dialog is no longer shown
    // when the user returns to the screen.
    setFlagState(showPermissionDialog, false)
    FloatingSessionTimerOverlay.openPermissionSettings(context)
}

private fun startCloudDownload(
    context: Context,
    controller: NavHostController,
    downloadScope: CoroutineScope,
    user: UserPrefs.User?,
    service: Service,
    recording: RecordingEntity,
) {
    val recordingId = recording.id
    // A non-blank filePath counts as already downloaded, so the tap opens the record detail
    // instead of fetching the file again.
    if (recording.filePath.isNotBlank()) {
        ClickAlignLog.record(
            context,
            "record_cloud_download_already",
            "BridgeRecordingViewController",
            metadata = mapOf(
                "recording_id" to recordingId.toString(),
                "source" to "bridge",
                "reason" to "local_exists",
            ),
        )
        RecordingSessionGate.tryNavigateToRecordDetail(context, controller, recording.id)
        return
    }

    // The operation ID is the upload ID that presignGet needs, so without it there is no remote
    // copy to request.
    val uploadId = recording.operationId
    if (uploadId.isNullOrBlank()) {
        ToastUtils.showShort(context, "Missing remote URL")
        return
    }

    // A second tap while this recording is still downloading opens the record tab of the download
    // list instead of starting a duplicate download.
    if (DownloadManager.isActive(recordingId)) {
        ClickAlignLog.record(
            context,
            "record_cloud_download_already",
            "BridgeRecordingViewController",
            metadata = mapOf(
                "recording_id" to recordingId.toString(),
                "source" to "bridge",
                "reason" to "in_progress",
            ),
        )
        controller.navigate("downloadList?tab=record")
        return
    }

    if (!NetworkUtils.isNetworkAvailable(context)) {
        ToastUtils.showShort(context, R.string.download_no_network)
        return
    }

    downloadScope.launch {
        ClickAlignLog.record(
            context,
            "record_cloud_download_click",
            "BridgeRecordingViewController",
            metadata = mapOf(
                "recording_id" to recordingId.toString(),
                "upload_id" to (recording.operationId ?: "-"),
                "source" to "bridge",
            ),
        )
        // With no signed-in user the ID passed to presignGet falls back to 0.
        val userId = user?.id?.toInt() ?: 0
        // runCatching swallows any exception from the request or from handle(), and a blank URL is
        // treated like a missing one, so both cases end in the same toast. The non-null assertion
        // relies on the operationId check made before launch.
        val url = runCatching {
            service.presignGet(userId, recording.operationId!!).handle()
        }.getOrNull()?.data?.url?.takeIf { it.isNotBlank() }
        if (url == null) {
            ToastUtils.showShort(context, "Failed to get download URL")
            return@launch
        }
        DownloadManager.startDownload(recordingId, url)
    }
}

// Re-queries the recording state whenever the screen resumes; the observer is removed on dispose.
private fun observeRecordingLifecycle(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    recStateBits: MutableState<RecordStartPhase>,
    onDispose: DisposableEffectScope,
): DisposableEffectResult {
    // On each resume the state is queried for both the screen and the overlay, and a recording
    // paused for audio focus is asked to resume.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            queryRecStateIfAllowed(context, recStateBits)
            requestOverlayRecStateQueryIfAllowed(context, recStateBits)
            RecordingService.tryResumeAfterAudioFocusPause(context)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
