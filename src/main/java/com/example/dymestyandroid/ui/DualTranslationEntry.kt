package com.example.dymestyandroid.ui

import java.util.UUID

/**
 * 双人气泡条目；译文气泡 id 为 `translation:{sourceId}`。
 * [streamIndex]：识别轮次；[isFinal]=false 表示尚未定稿的气泡。
 */
data class DualTranslationEntry(
    val text: String,
    val lang: String,
    val translated: Boolean,
    val streamIndex: Int? = null,
    val segmentId: String? = null,
    val isFinal: Boolean = true,
    val id: String = UUID.randomUUID().toString()
)
