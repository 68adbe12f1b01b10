/*
 * A cached history message. Its four identity fields are required, every server field may be null,
 * and cachedAt defaults to the time of creation.
 */
package com.example.dymestyandroid.data.aihistory

data class AiHistoryMessageEntity(
    val userId: String,
    val sourceType: String,
    val conversationId: String,
    val messageKey: String,
    val serverMessageId: Long? = null,
    val role: String? = null,
    val content: String? = null,
    val status: String? = null,
    val turnId: String? = null,
    val timeOffsetSeconds: Int? = null,
    val sortOrder: Int? = null,
    val createTime: String? = null,
    val cachedAt: Long = System.currentTimeMillis()
)
