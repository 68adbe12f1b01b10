package com.example.dymestyandroid.api

// 提交反馈
data class FeedbackSubmitRequest(
    val uid: Long,
    val type: Int,
    val content: String,
    val contact: String,
)
