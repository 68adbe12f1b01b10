package com.example.dymestyandroid.ui

/**
 * 下载任务信息。
 */
data class DownloadTaskInfo(
    val recordingId: Long,
    val remoteURL: String,
    val progress: Float,
    val state: DownloadState,
    val totalBytesWritten: Long,
    val totalBytesExpected: Long,
    val errorMessage: String? = null,
    /** 下载完成后本地文件路径，未知时为 null */
    val destPath: String? = null,
    val kind: DownloadContentKind = DownloadContentKind.Recording,
    /** 展示用标题，可为 null */
    val displayTitle: String? = null
) {
    /** 用于进度展示的百分比（0~100），即 progress * 100 */
    val progressPercent: Int get() = (progress * 100).toInt().coerceIn(0, 100)

    /** 内容 ID，即 recordingId */
    val contentId: Long get() = recordingId
}
