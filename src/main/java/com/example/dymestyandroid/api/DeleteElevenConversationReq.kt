package com.example.dymestyandroid.api

// ElevenLabs 删除会话（支持批量）
data class DeleteElevenConversationReq(
    val conversationId: String? = null,
    val conversationIds: List<String>? = null
)
