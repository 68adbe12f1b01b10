/*
 * Holds one stored conversation message with role, content, status, ordering and timing values,
 * each nullable and defaulting to null.
 */
package com.example.dymestyandroid.api

data class AiConversationHistoryMessageResp(
    val id: Long? = null,
    val role: String? = null,
    val content: String? = null,
    val status: String? = null,
    val turnId: String? = null,
    val timeOffsetSeconds: Int? = null,
    val sortOrder: Int? = null,
    val createTime: String? = null
)
