package com.example.dymestyandroid.ui

/**
 * 按说话人划分的转录段落
 */
data class SpeakerBlock(
    val speakerTag: String?,
    val speakerIndex: Int?,
    val content: String,
)
