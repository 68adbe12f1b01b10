/*
 * Holds the whole assistant chat screen state as one immutable value, covering session identity,
 * the message list, streaming, history paging, TTS, voice and input flags. Every field has a
 * default, so a no-argument instance is the blank starting state.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.ui.ChatBubbleUi

/**
 * Being a data class, state changes go through copy(), and equals compares every field, so two
 * snapshots with the same values count as equal. Null in errorMessage, streamError or
 * loadOlderError means no error of that kind, and each nullable id or key field uses null for
 * none.
 */
data class AssistantChatUiState(
    val sessionId: String = "",
    /** 与 [sessionId] 对应的会话 chat_type。 */
    val chatType: String = "text",
    /** 会话绑定的业务 ID。 */
    val businessId: Long? = null,
    /** 历史记录的 source_type。 */
    val historySourceType: String = "ai_chat",
    val messages: List<ChatBubbleUi> = emptyList(),
    val streaming: Boolean = false,
    val bootstrapping: Boolean = false,
    val errorMessage: String? = null,
    /** channel_busy 提示 */
    val channelBusy: Boolean = false,
    /** 实时语音会话级已选资源 */
    val conversationSelectedResources: List<RealtimeVoiceSelectedResource> = emptyList(),
    /** 需滚动定位的消息 id */
    val scrollToMessageId: Long? = null,
    /** 用于助手气泡 TTS 指示的 key */
    val ttsPreparingAssistantKey: String? = null,
    val ttsPlayingAssistantKey: String? = null,
    val awaitingLocation: Boolean = false,
    /** 是否还有更早的历史可加载 */
    val hasOlderHistory: Boolean = false,
    val loadingOlderHistory: Boolean = false,
    val showTopLoadEarlierCta: Boolean = false,
    val loadOlderError: String? = null,
    val streamError: String? = null,
    val streamCancelBusy: Boolean = false,
    val pendingStreamAssistantKey: String? = null,
    val pendingEditUserMessageId: Long? = null,
    val pendingMusicAutoplayAfterSend: Boolean = false,
    val pendingBackgroundSession: Boolean = false,
    val suppressComposerForChannelConflict: Boolean = false,
    val autoResponding: Boolean = false,
    val showLocationPrompt: Boolean = false,
    val aiAccessInactive: Boolean = false,
    val inputText: String = "",
    val inputMode: String = "text",
    val voicePreRecordHintRes: Int? = null,
    val entrySource: String = "ai_chat",
    val pageMode: String = "ai_chat",
    val isLoadingSessions: Boolean = false,
    val contextReferences: List<String> = emptyList(),
    val realtimeVoiceRuntimeConfig: String? = null,
)
