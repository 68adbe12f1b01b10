/*
 * Immutable snapshot of the feedback screen: request status flags, texts, upload progress and the
 * resulting feedback id.
 */
package com.example.dymestyandroid.ui.viewmodel

/**
 * Every default describes an idle form with nothing submitted yet.
 */
data class FeedbackUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
    val message: String? = null,
    val attachmentReason: String? = null,
    /** 上传进度 0–100 */
    val uploadProgressPercent: Int = 0,
    val showUploadProgress: Boolean = false,
    val runInBackground: Boolean = false,
    val submittedWithLog: Boolean = false,
    val feedbackId: String? = null
)
