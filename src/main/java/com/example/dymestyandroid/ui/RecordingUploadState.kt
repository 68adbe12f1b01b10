/*
 * Enumerates the states a single recording upload can be in.
 */
package com.example.dymestyandroid.ui

/**
 * 单条录音上传状态
 */
enum class RecordingUploadState {
    RequestingTicket,
    Uploading,
    SubmittingSTT,
    Completed,
    Failed,
    Cancelled
}
