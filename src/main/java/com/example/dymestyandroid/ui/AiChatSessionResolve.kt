/*
 * Resolves or creates the AI chat session for a chat type and business id on the IO dispatcher,
 * returning its session id, or null when the repository yields no session.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.data.aichat.AiChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程解析或创建 AI 会话，返回会话 id；失败时为 null。 */
suspend fun resolveAiChatSessionId(
    api: Service,
    appCtx: Context,
    chatType: String,
    businessId: Long,
): String? = withContext(Dispatchers.IO) {
    AiChatRepository()
        .resolveOrCreateSession(chatType, businessId)
        ?.sessionId
}
