/*
 * Retries the post-summary title rename in the background after a record detail is re-entered. It
 * reloads the latest record on the IO dispatcher. It stops early if auto processing is already
 * done, if the source is a presigned local import, or if the record is a downloaded cloud
 * recording. Otherwise it passes the snapshotted path, op id, text and language to
 * applyPostSummaryFollowUp. Any exception is caught and logged instead of being rethrown.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application

import com.example.dymestyandroid.data.recordings.isDownloadedCloudRecording
import com.example.dymestyandroid.data.recordings.resolvePresignedSourceType
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.applyPostSummaryFollowUp
import com.example.dymestyandroid.utils.FileUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * The snapshot parameters are passed unchanged to the follow-up and are not read again from
 * current state.
 */
internal suspend fun RecordDetailViewModel.reenterTitleRename(
    snapshotPath: String,
    snapshotOpId: String,
    snapshotText: String,
    snapshotLang: String,
    appCtx: Application
) {
    runCatching {
        // If the record is null, the attempt ends quietly and nothing is logged.
        val r = withContext(Dispatchers.IO) { latestRecord() } ?: return@runCatching
        // The done check also runs on Dispatchers.IO. When it returns true, no rename is
        // attempted.
        if (withContext(Dispatchers.IO) { checkAutoSmartRenameDone() }) {
            Timber.tag("TitleFlowDiag")
                .d("%s", "case=reenter_retry_title_rename_skip_autoDone recordId=$recordId")
            return@runCatching
        }
        // The source type is resolved from the loaded record and the snapshot path. It is used
        // both for the skip check and for the follow-up call.
        val st = r.resolvePresignedSourceType(snapshotPath)
        if (FileUtils.isPresignedLocalImport(st)) {
            Timber.tag("TitleFlowDiag")
                .d("%s", "case=reenter_retry_title_rename_skip_sourceType1 recordId=$recordId")
            return@runCatching
        }
        if (r.isDownloadedCloudRecording()) {
            Timber.tag("TitleFlowDiag")
                .d("%s", "case=reenter_retry_title_rename_skip_downloaded_cloud recordId=$recordId")
            return@runCatching
        }
        // isStillVisible always returns true, so the follow-up treats the screen as visible
        // wherever navigation has gone.
        applyPostSummaryFollowUp(
            sourceType = st,
            tag = "RecordDetailScreen.reenter_retry_background",
            api = api,
            repository = repository,
            recordId = recordId,
            opId = snapshotOpId,
            filePath = snapshotPath,
            recordingText = snapshotText,
            summaryLang = snapshotLang,
            appCtx = appCtx,
            isStillVisible = { true },
            snapshotTitle = { newTitle, newFilePath ->
                setState {
                    // A rename replaces the title and file path together and sets the stage back
                    // to Idle.
                    it.copy(
                        title = newTitle,
                        filePath = newFilePath,
                        loadState = ProcessingStage.Idle
                    )
                }
            }
        )
    }.onFailure { e ->
        Timber.tag("RecordDetail").e(e, "%s", "重进补偿标题重命名失败")
        // The diagnostic line logs the exception's simple class name and message next to the
        // record id.
        Timber.tag("TitleFlowDiag")
            .d("%s", "case=reenter_retry_title_rename_exception recordId=$recordId type=${e.javaClass.simpleName} msg=${e.message}")
    }
}
