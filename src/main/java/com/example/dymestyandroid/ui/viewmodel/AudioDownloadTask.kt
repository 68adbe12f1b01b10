/*
 * Runs one download attempt for the detail screen's recording. It loads the entity on IO and uses
 * an existing local file if there is one. Otherwise it checks for an operation id and a network,
 * resolves a URL and hands it to DownloadManager. Each early exit cancels the record's pending
 * DownloadManager entry, and most also emit a toast effect. The constructor's session is compared
 * with model.audioPresignSession, so a stale attempt does not lower the flag of a newer one.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.diag.ClickAlignLog
import com.example.dymestyandroid.ui.DownloadManager
import com.example.dymestyandroid.utils.NetworkUtils
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Resolves a local path or a presigned URL for the recording and starts the download.
 * The preparing flag is cleared on every exit while [session] is still the current presign session.
 */
internal class AudioDownloadTask(
    private val model: RecordDetailViewModel,
    private val session: Long,
    private val uid: Int,
) {
    suspend operator fun invoke() {
        // The flag is raised even for a stale session; only the matching-session checks below
        // lower it.
        model.setState { it.copy(isPresigningAudioDownload = true) }
        try {
        // A null entity leaves nothing to download, so the pending download is cancelled and a
        // text toast is shown.
        val entity = withContext(Dispatchers.IO) { model.loadRecordingForDownload() }
        if (entity == null) {
            DownloadManager.cancelDownload(model.recordId)
            model._effects.emit(RecordDetailEffect.ShowToastText("Missing recording"))
            if (session == model.audioPresignSession) model.setState { it.copy(isPresigningAudioDownload = false) }
            return
        }
        val localPath = withContext(Dispatchers.IO) { ResolveLocalPathCoroutine(model, entity)(this) }
        // A non-blank local path wins over any remote fetch: both the player path and its fallback
        // point at it, and the already-downloaded case is logged.
        if (!localPath.isNullOrBlank()) {
            ClickAlignLog.record(
                model.appContext,
                "record_cloud_download_already",
                "RecordDetailViewController",
                ext = mapOf(
                    "recording_id" to model.recordId.toString(),
                    "source" to "detail",
                    "reason" to "local_exists",
                ),
            )
            DownloadManager.cancelDownload(model.recordId)
            model.setState {
                it.copy(
                    filePath = localPath,
                    playerCardFallbackPath = localPath,
                )
            }
            if (session == model.audioPresignSession) model.setState { it.copy(isPresigningAudioDownload = false) }
            return
        }
        // A blank operation id is treated like null, so only a non-empty id reaches
        // resolveDownloadUrl.
        val operationId = entity.operationId?.takeIf { it.isNotBlank() }
        if (operationId == null) {
            DownloadManager.cancelDownload(model.recordId)
            model._effects.emit(RecordDetailEffect.ShowToastText("Missing remote URL"))
            if (session == model.audioPresignSession) model.setState { it.copy(isPresigningAudioDownload = false) }
            return
        }
        // The network check comes after the local lookup, so an offline user can still open a file
        // already on disk.
        if (!NetworkUtils.isNetworkAvailable(model.appContext)) {
            DownloadManager.cancelDownload(model.recordId)
            model._effects.emit(RecordDetailEffect.ShowToast(R.string.download_no_network_tip))
            if (session == model.audioPresignSession) model.setState { it.copy(isPresigningAudioDownload = false) }
            return
        }
        // A noise-reduction remote path, when present, is passed to the URL resolver; preferNr
        // below only logs whether one was.
        val nrRemotePath = model.preferredNoiseReductionRemotePath()
        val url = withContext(Dispatchers.IO) {
            model.resolveDownloadUrl(uid, operationId, nrRemotePath)
        }
        // Another attempt may have bumped the session during the IO call, and a stale attempt
        // returns without a toast.
        if (session != model.audioPresignSession) {
            DownloadManager.cancelDownload(model.recordId)
            if (session == model.audioPresignSession) model.setState { it.copy(isPresigningAudioDownload = false) }
            return
        }
        if (url == null) {
            DownloadManager.cancelDownload(model.recordId)
            model._effects.emit(RecordDetailEffect.ShowToastText("Failed to get download URL"))
            if (session == model.audioPresignSession) model.setState { it.copy(isPresigningAudioDownload = false) }
            return
        }
        val preferNr = nrRemotePath.isNullOrBlank().not()
        // Only the host is logged, not the whole presigned URL; a URL that cannot be parsed logs
        // null instead of throwing.
        val urlHost = runCatching { URI(url).host }.getOrNull()
        Timber.tag("RecordDetailDownload").d("attachUrl preferNr=$preferNr urlHost=$urlHost")
        DownloadManager.attachUrlAndStart(model.recordId, url)
        if (session == model.audioPresignSession) model.setState { it.copy(isPresigningAudioDownload = false) }
        } catch (t: Throwable) {
            if (session == model.audioPresignSession) model.setState { it.copy(isPresigningAudioDownload = false) }
            throw t
        }
    }
}
