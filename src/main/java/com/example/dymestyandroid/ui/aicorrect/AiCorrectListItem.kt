package com.example.dymestyandroid.ui.aicorrect

/** 候选修正列表行数据：原文与修正后文本 */
data class AiCorrectListItem(
    val candidateId: String,
    val originalText: String,
    val correctedText: String,
)
