package com.example.dymestyandroid.ui

/**
 * 录音上传请求
 */
data class RecordingUploadRequest(
    val recordingId: Long,
    val localFilePath: String,
    val uid: Long,
    val language: String?,
    val userGroupCode: String = "Default",
    /** 上传时的 source_type */
    val sourceType: Int = 0,
    /** 是否为本地导入音频 */
    val isLocalImported: Boolean = false,
    /** 导入音频文件名；普通录音可不传 */
    val displayFileName: String? = null,
    /** 导入音频时长（秒）；普通录音可不传 */
    val recordTimeSec: Int? = null
)
