/*
 * Retries a task through the same resume call, guarded by a network check that shows a short toast
 * when offline.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.utils.ToastUtils

// 重试即在有网络时恢复下载
internal fun onRetryDownload(ctx: Context, task: DownloadTaskInfo) {
    if (NetworkUtils.isNetworkAvailable(ctx)) {
        DownloadManager.resumeDownload(
            task.recordingId,
            task.kind
        )
    } else {
        ToastUtils.showShort(ctx, R.string.download_no_network)
    }
}
