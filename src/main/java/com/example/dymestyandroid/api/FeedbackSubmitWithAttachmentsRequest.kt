package com.example.dymestyandroid.api

// 提交反馈请求
data class FeedbackSubmitWithAttachmentsRequest(
    val clientSubmissionId: String,
    val type: Int,
    val content: String,
    val contact: String = "",
    val uploadIds: List<String>
)
