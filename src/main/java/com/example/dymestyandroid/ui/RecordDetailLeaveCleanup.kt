/*
 * Runs when the record detail screen's Compose effect is disposed. It logs the page-leave event,
 * clears the page-visible and summary-window flags, warns about a background upload, cancels the
 * summary stream and closes any open summarizing stage. It then stops and releases the shared
 * MediaPlayer held in Compose state and resets the playing flag and position, so a later
 * composition starts from an empty player state.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.summary.RecordingCompletionWindowStateReporter
import com.example.dymestyandroid.summary.SummaryStreamActivityTracker
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel
import com.example.dymestyandroid.utils.ToastUtils
import timber.log.Timber

/**
 * 离开详情页：埋点、复位全局态、取消摘要流、停止并释放播放器。
 */
internal class RecordDetailLeaveCleanup(
    private val user: UserPrefs.User?,
    private val context: Context,
    private val viewModel: RecordDetailViewModel,
    private val uploadIdDelegate: VmField<String>,
    private val loadStateDelegate: VmField<ProcessingStage>,
    private val mediaPlayerDelegate: MutableState<MediaPlayer?>,
    private val scope: DisposableEffectScope,
    private val playingDelegate: MutableState<Boolean>,
    private val positionMsDelegate: MutableState<Int>,
) : DisposableEffectResult {
    override fun dispose() {
        val uid = user?.id
        DetailAnalytics.logRecord(
            context,
            AnalyticsActions.Page.leave("RecordDetailViewController"),
            uid = uid,
        )
        SummaryStreamActivityTracker.setRecordDetailPageVisible(false)
        // A blank or whitespace-only upload id has no summary window to close, so the reporter is
        // called only for a non-empty trimmed id.
        uploadIdDelegate.value.trim().takeIf { it.isNotEmpty() }?.let { uidNow ->
            RecordingCompletionWindowStateReporter.setSummaryInWindow(uidNow, false)
        }
        // The toast appears only when the view model reports that the upload may keep running
        // after the page is left.
        if (viewModel.onLeaveDetailPageWhileUploadMayContinue()) {
            ToastUtils.showShort(context, R.string.upload_continues_in_background)
        }
        viewModel.cancelSummaryStream()
        viewModel.onAllowAutoRenameCommitClosed()
        if (loadStateDelegate.value == ProcessingStage.Summarizing) {
            markSummaryEnd(viewModel, "onDispose", "leave_page_while_summarizing")
        }
        // Stop and release are wrapped separately so that a throwing stop still lets release run;
        // either failure is only logged.
        mediaPlayerDelegate.value?.let { p ->
            runCatching { if (p.isPlaying) p.stop() }
                .onFailure { Timber.tag("RecordDetail").w(it, "%s", "退出页面停止播放器失败") }
            runCatching { p.release() }
                .onFailure { Timber.tag("RecordDetail").w(it, "%s", "退出页面释放播放器失败") }
        }
        // Nulled even when no player existed, so the released instance is not handed out again
        // from this state.
        mediaPlayerDelegate.value = null
        playingDelegate.value = false
        positionMsDelegate.value = 0
    }
}
