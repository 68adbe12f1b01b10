/*
 * Handles a tap on a cloud recording's download button in a folder list. It reloads the recording
 * and opens the detail screen if a local file already exists. Otherwise it checks the remote
 * operation id, any active download and the network quality in turn, then asks the model for a
 * download URL and hands it to DownloadManager. Every early exit either shows a toast or emits a
 * UI effect.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.diag.ClickAlignLog
import com.example.dymestyandroid.network.NetworkQuality
import com.example.dymestyandroid.ui.DownloadManager
import com.example.dymestyandroid.utils.NetworkUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HandleDownloadClickAction(
    private val rec: RecordingEntity,
    private val model: FolderRecordingsViewModel,
    private val id: Long,
    private val uid: Int
) {

    suspend fun run() {
        val fresh = withContext(Dispatchers.IO) {
            model.loadRecording(id)
        }

        // If the reload returns null, the entity captured when the list was drawn is used instead.
        val latest = fresh ?: rec

        val localPathAfterGet = withContext(Dispatchers.IO) { model.localPathFor(latest) }
        // Any non-blank path counts as downloaded, while a null or blank path means the file still
        // has to be fetched.
        val localDownloaded = !localPathAfterGet.isNullOrBlank()

        if (localDownloaded) {
            ClickAlignLog.record(
                context = model.context,
                action = "record_cloud_download_already",
                page = "FolderRecordingsViewController",
                ext = mapOf("recording_id" to id.toString(), "source" to "list", "reason" to "local_exists")
            )
            // The entity's own filePath can be blank even when a local path was resolved, so the
            // recording is patched before the detail screen opens.
            if (latest.filePath.isBlank()) model.patchRecording(id)
            model._effects.emit(FolderRecordingsEffect.OpenRecordDetail(id))
            return
        }

        val operationId = latest.operationId
        if (operationId.isNullOrBlank()) {
            model.showToast("Missing remote URL")
            return
        }

        // This check runs before the network check, so a second tap on an active download opens
        // the download list instead of starting a duplicate.
        if (DownloadManager.isActive(id)) {
            ClickAlignLog.record(
                context = model.context,
                action = "record_cloud_download_already",
                page = "FolderRecordingsViewController",
                ext = mapOf("recording_id" to id.toString(), "source" to "list", "reason" to "in_progress")
            )
            model._effects.emit(FolderRecordingsEffect.OpenDownloadList)
            return
        }

        // Only Good lets the flow continue. Weak asks the user through an alert effect, and
        // Offline shows a generic failure toast.
        when (NetworkUtils.currentQuality(model.context)) {
            NetworkQuality.Offline -> {
                model.showToast(model.context.getString(R.string.common_request_failed))
                return
            }

            NetworkQuality.Weak -> {
                model._effects.emit(FolderRecordingsEffect.ShowWeakNetworkAlert)
                return
            }

            NetworkQuality.Good -> Unit
        }

        ClickAlignLog.record(
            context = model.context,
            action = "record_cloud_download_click",
            page = "FolderRecordingsViewController",
            ext = mapOf("recording_id" to id.toString(), "upload_id" to operationId, "source" to "list")
        )

        val preferredUrl = model.resolvePreferredDownloadUrl(uid, operationId)
        // A null URL ends the flow with a toast, and no download is started.
        if (preferredUrl == null) {
            model.showToast("Failed to get download URL")
            return
        }

        DownloadManager.startDownload(recordingId = id, remoteURL = preferredUrl)
    }
}
