/*
 * States a download task can be in, held in DownloadTaskInfo.state.
 */
package com.example.dymestyandroid.ui

/**
 * 下载任务状态。
 */
enum class DownloadState {
    Downloading,
    Paused,
    Failed,
    Cancelled,
    Completed
}
