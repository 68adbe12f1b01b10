package com.example.dymestyandroid.ai.continuity

import android.content.Context
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import com.example.dymestyandroid.storage.UserPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 解析「最近一条」逻辑会话：按列表顺序取首条有效条目，不做跨会话聚合。
 *
 * 数据来源：本地 [AiConversationHistoryRepository.listCached] 优先；无可用条目则
 * [AiConversationHistoryRepository.listRemoteAndCache] 单次拉取第 1 页、每页 [LIST_PAGE_SIZE] 条。
 *
 * 在 [Dispatchers.IO] 执行；非 Compose 专用。
 *
 * **语音**（[resolveLastCallSession]）：优先挑选 `source_type=ai_voice` 或 `chat_type=voice` 的会话，
 * 找不到时退回首条有效会话。
 */
object LatestAssistantSessionResolver {

    /**
     * Only the first 10 entries are ever inspected, so a call session further down is not found.
     */
    private const val LIST_PAGE_SIZE = 10

    private const val TAG = "LatestAssistantSession"

    /**
     * @param context 任意 [Context]，内部取 `applicationContext`。
     * @return 首条有效 [LogicalConversation]；无登录用户或列表为空则 `null`。
     */
    suspend fun resolve(context: Context): LogicalConversation? =
        resolveInternal(context, preferCallSession = false)

    /**
     * 优先从历史中挑选通话（voice）逻辑会话；没有时退回首条有效会话。
     * 返回 `null` 表示无登录用户或无可用历史。
     */
    suspend fun resolveLastCallSession(context: Context): LogicalConversation? =
        resolveInternal(context, preferCallSession = true)

    /**
     * 先本地缓存（第 1 页），无结果时再拉首页。
     *
     * @param preferCallSession `true` 时在缓存/远端两轮内都优先挑通话会话；无则退回首条有效会话。
     */
    private suspend fun resolveInternal(
        context: Context,
        preferCallSession: Boolean,
    ): LogicalConversation? = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        // A missing user or id becomes an empty string, so no repository call is made without a
        // user.
        val userId = UserPrefs.loadUser(app)?.id?.toString().orEmpty()
        if (userId.isEmpty()) {
            Timber.tag(TAG).d("resolve skip: empty userId")
            return@withContext null
        }

        val cached =
            AiConversationHistoryRepository.listCached(
                context = app,
                userId = userId,
                pageNum = 1,
                pageSize = LIST_PAGE_SIZE,
            )
        pick(cached.items, preferCallSession)
            ?.also { logical ->
                Timber.tag(TAG).i(
                    "resolve fromCache preferCall=%s id=%s source=%s chatType=%s",
                    preferCallSession,
                    logical.aiChatSessionId.take(8),
                    logical.historySourceType,
                    logical.chatType,
                )
            }
            ?: run {
                // Reached only when the cached page yields nothing pickable. With
                // preferCallSession, a cached page holding only text sessions still returns a text
                // session, so the remote page is never checked for a voice one.
                val remote =
                    AiConversationHistoryRepository.listRemoteAndCache(
                        context = app,
                        userId = userId,
                        pageNum = 1,
                        pageSize = LIST_PAGE_SIZE,
                    )
                pick(remote.items, preferCallSession)?.also { logical ->
                    Timber.tag(TAG).i(
                        "resolve fromRemote preferCall=%s id=%s source=%s chatType=%s",
                        preferCallSession,
                        logical.aiChatSessionId.take(8),
                        logical.historySourceType,
                        logical.chatType,
                    )
                } ?: run {
                    Timber.tag(TAG).d("resolve empty: no history preferCall=%s", preferCallSession)
                    null
                }
            }
    }

    /** 缺 conversationId / sourceType 的条目返回 `null`；chatType 缺失时按来源推断。 */
    private fun toLogical(item: AiConversationHistoryItemResp): LogicalConversation? {
        val id = item.conversationId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val source = item.sourceType?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val chat =
            item.chatType?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (source.equals("ai_voice", ignoreCase = true)) "voice" else "text"
        return LogicalConversation(
            aiChatSessionId = id,
            historySourceType = source,
            chatType = chat,
        )
    }

    private fun isCallSession(item: AiConversationHistoryItemResp): Boolean {
        // Null fields count as empty, so an item with neither field never matches.
        val source = item.sourceType?.trim().orEmpty()
        val chat = item.chatType?.trim().orEmpty()
        return source.equals("ai_voice", ignoreCase = true) ||
            chat.equals("voice", ignoreCase = true)
    }

    /**
     * 从列表 items 顺序挑首条可用逻辑会话。
     *
     * @param preferCallSession `true` 时先取首条通话会话；不可用时退回首条有效会话。
     */
    private fun pick(
        items: List<AiConversationHistoryItemResp>,
        preferCallSession: Boolean,
    ): LogicalConversation? {
        if (preferCallSession) {
            // Call-session items are tried in order, skipping any that lack an id or source type;
            // only if none is usable does the code fall back to the first valid item of any kind.
            // For example, [valid text, voice without id, valid voice] returns the voice session.
            items.firstNotNullOfOrNull { item ->
                if (isCallSession(item)) toLogical(item) else null
            }?.let { return it }
        }
        return items.firstNotNullOfOrNull { item ->
            if (item.conversationId.isNullOrBlank() || item.sourceType.isNullOrBlank()) {
                null
            } else {
                toLogical(item)
            }
        }
    }
}
