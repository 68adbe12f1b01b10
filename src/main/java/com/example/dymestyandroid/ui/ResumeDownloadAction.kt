/*
 * Resumes a task only when the network is available; otherwise it shows a short no-network toast
 * and does not touch the task.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.utils.ToastUtils

// 无网络时提示，不恢复下载
internal fun onResumeDownload(ctx: Context, task: DownloadTaskInfo) {
    if (NetworkUtils.isNetworkAvailable(ctx)) {
        DownloadManager.resumeDownload(
            task.recordingId,
            task.kind
        )
    } else {
        ToastUtils.showShort(ctx, R.string.download_no_network)
    }
}
