/*
 * Runs the detail page's leave-time cleanup when its Compose effect is disposed. The leave
 * analytics event and the page-visible flag come first. Next come the upload's summary-window
 * state and the view model's upload, summary-stream and auto-rename hooks. Last, the media player
 * is stopped and released, and its Compose state is reset.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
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
 * 离开详情页时的收尾：上传窗口延续、总结流停止、自动重命名提交收尾、
 * **停止并释放录音播放器**（显式销毁避免泄漏）。
 */
class PlaybackLeaveDisposable(
    private val user: UserPrefs.User?,
    private val context: Context,
    private val viewModel: RecordDetailViewModel,
    private val uploadId: VmField<String>,
    private val loadState: VmField<ProcessingStage>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val playing: MutableState<Boolean>,
    private val positionMs: MutableState<Int>,
) : DisposableEffectResult {
    override fun dispose() {
        DetailAnalytics.logRecord(
            context,
            AnalyticsActions.Page.leave("RecordDetailViewController"),
            uid = user?.id,
        )
        SummaryStreamActivityTracker.setRecordDetailPageVisible(false)
        // A blank or whitespace-only upload id is skipped. Otherwise the trimmed id is reported as
        // out of the summary window.
        uploadId.value.trim().takeIf { it.isNotEmpty() }?.let {
            RecordingCompletionWindowStateReporter.setSummaryInWindow(it, false)
        }
        val uploadMayContinue = viewModel.onLeaveDetailPageWhileUploadMayContinue()
        if (uploadMayContinue) {
            // 提示退出页面后上传仍在后台继续
            ToastUtils.showShort(context, R.string.upload_continues_in_background)
        }
        viewModel.cancelSummaryStream()
        viewModel.onAllowAutoRenameCommitClosed()
        // This check runs after the stream is cancelled, and only a page left during the
        // Summarizing stage gets a summary-end mark.
        if (loadState.value == ProcessingStage.Summarizing) {
            viewModel.markSummaryEnd("onDispose", "leave_page_while_summarizing")
        }
        // Stop and release sit in separate runCatching blocks, so release still runs when stop
        // throws. Either failure is only logged.
        mediaPlayer.value?.let { mp ->
            runCatching {
                if (mp.isPlaying) mp.stop()
            }.onFailure { e ->
                Timber.tag("RecordDetail").w(e, "%s", "退出页面停止播放器失败")
            }
            runCatching { mp.release() }.onFailure { e ->
                Timber.tag("RecordDetail").w(e, "%s", "退出页面释放播放器失败")
            }
        }
        // These are reset even when no player existed, so the UI state always ends as not playing
        // at position 0.
        mediaPlayer.value = null
        playing.value = false
        positionMs.value = 0
    }
}
