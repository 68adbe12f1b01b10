package com.example.dymestyandroid.api

// 反馈附件上传
data class FeedbackAttachmentsPrepareRequest(
    val files: List<FeedbackAttachmentPrepareFile>,
)
