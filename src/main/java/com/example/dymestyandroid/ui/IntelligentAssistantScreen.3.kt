package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.ai.continuity.AiChatVoiceContinuityHandoff
import com.example.dymestyandroid.ai.continuity.ContinuedHistoryMapper
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.analytics.AssistantAnalytics
import com.example.dymestyandroid.assistant.AssistFallbackActivity
import com.example.dymestyandroid.assistant.IntelligentAssistantHandoffGate
import com.example.dymestyandroid.logging.FlowTrace
import com.example.dymestyandroid.ui.components.assistant.AssistantAttachmentTrayItem
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourceCache
import com.example.dymestyandroid.ui.components.assistant.mergeSelectedResources
import com.example.dymestyandroid.ui.components.assistant.resourceKey
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

private fun logAssistantEvent(
    context: Context,
    eventName: String,
    responseTimeMs: Int? = null,
    extra: Map<String, String>? = null,
    viewName: String? = "ConversationViewController",
    messageSize: Int? = null
) {
    val metadata = mutableMapOf("agentId" to "AGENT_ID_PLACEHOLDER")
    // The extra values are added after the default, so an "agentId" in extra replaces it.
    extra?.let { metadata.putAll(it) }
    AssistantAnalytics.log(
        context,
        eventName,
        viewName,
        responseTimeMs,
        messageSize,
        metadata
    )
}

private fun exitThenOpenAssistFallback(
    context: Context,
    model: AssistantChatViewModel,
    nav: NavHostController
) {
    Timber.tag("IntelligentAssistantScreen")
        .i("%s", "📣 眼镜双击：先取消流式（若有）再收束 IntelligentAssistant，打开 AssistFallback")
    FlowTrace.step(
        "assistant_call",
        "handoff_from_full_assistant",
        source = "exitThenOpenAssistFallback"
    )
    // When the context is not a ComponentActivity, nothing is started and the gate is never
    // opened.
    val activity = context as? ComponentActivity
    if (activity == null) {
        Timber.tag("IntelligentAssistantScreen").e("无法交接：Context 不是 ComponentActivity")
        return
    }
    // The gate is opened before any suspend point and is closed in both the success path and the
    // catch block, so a failed step never leaves it open.
    activity.lifecycleScope.launch {
        IntelligentAssistantHandoffGate.begin()
        try {
            // The stream is stopped and idle before the session ID and messages are read, so the
            // continued history holds no partial reply.
            model.abortStreamAndAwaitIdle()
            val sid = model.currentSessionId()
            // With an empty session ID no continuation is prepared, but AssistFallback is still
            // opened.
            if (sid.isNotEmpty()) {
                AiChatVoiceContinuityHandoff.beginContinueFromChat(
                    sid,
                    model.currentChatType(),
                    model.currentHistorySourceType()
                )
                AiChatVoiceContinuityHandoff.prepareContinuedHistory(
                    ContinuedHistoryMapper.fromChatBubbles(model.uiState.value.messages)
                )
                Timber.tag("IntelligentAssistantScreen")
                    .d("%s", "📣 已武装续聊 session=${sid.take(8)} 再交接 AssistFallback")
            }
            awaitHandoffSessionTeardown(context, false)
            val popped = nav.popBackStack()
            if (!popped) {
                Timber.tag("IntelligentAssistantScreen")
                    .w("%s", "popBackStack 未弹出，仍等待导航收束后打开 AssistFallback")
            }
            // 最多等待 2 秒，直到 IntelligentAssistant 离开返回栈
            val deadline = System.currentTimeMillis() + 2_000L
            // Polls every 50 ms for at most 2 s. On timeout it goes on anyway, so AssistFallback
            // may open while this screen is still on the back stack.
            while (NavControllerHolder.isIntelligentAssistantScreenOnBackStack() &&
                System.currentTimeMillis() < deadline
            ) {
                delay(50)
            }
            // This fixed pause always follows the poll, so the launch waits between 450 ms and
            // about 2.45 s.
            delay(450)
            Timber.tag("IntelligentAssistantScreen")
                .d("%s", "📣 IntelligentAssistant 已退出，启动 AssistFallback")
            val intent = Intent(context, AssistFallbackActivity::class.java).apply {
                putExtra(
                    "from_intelligent_assistant_handoff",
                    true
                )
                putExtra(
                    "auto_start_conversation",
                    true
                )
                // CLEAR_TOP with SINGLE_TOP reuses an existing AssistFallback instance on top
                // instead of stacking a new one.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
            // A launch failure is only logged. The 600 ms wait runs only after a successful start.
            runCatching { context.startActivity(intent) }
                .onFailure { e ->
                    Timber.tag("IntelligentAssistantScreen")
                        .e(e, "%s", "打开 AssistFallback 失败: ${e.message}")
                }
                .onSuccess {
                    delay(600)
                }
            IntelligentAssistantHandoffGate.completeHandoff()
        } catch (e: Exception) {
            Timber.tag("IntelligentAssistantScreen")
                .e(e, "%s", "exitThenOpenAssistFallback 失败: ${e.message}")
            IntelligentAssistantHandoffGate.completeHandoff()
        }
    }
}

private fun refreshSelectedFilesUi(
    model: AssistantChatViewModel,
    trayItemsState: MutableState<List<AssistantAttachmentTrayItem>>,
    canAddMoreState: MutableState<Boolean>
) {
    val demoSelected = RealtimeVoiceDemoScope.selectedResources
    val conversationSelected = model.conversationSelectedResources()
    // Only conversation keys are collected, so the last tray argument is true only for resources
    // that came solely from the demo selection.
    val selectedKeys = conversationSelected.map { it.resourceKey() }.toSet()
    val merged = mergeSelectedResources(
        conversationSelected,
        demoSelected
    )
    val resolvedTitles = AssistantVoiceResourceCache.resolveTitles(merged)
    writeTrayItems(trayItemsState, merged.mapIndexed { index, resource ->
        AssistantAttachmentTrayItem(
            resource,
            resolvedTitles.getOrElse(index) { "${resource.type}#${resource.id}" },
            AssistantVoiceResourceCache.resolveDurationMs(resource),
            resource.resourceKey() !in selectedKeys
        )
    })
    // The merged list is capped at 5, so adding is disabled once 5 are shown.
    canAddMoreState.value = merged.size < 5
    model.onMultiFileSelectionChanged()
}

/** 保存续聊 resume 参数到当前 back stack entry */
private fun persistResumeToHandle(
    nav: NavHostController,
    sessionId: String?,
    sourceType: String?,
    chatType: String?,
    anchorMessageId: Long? = null
) {
    // This does nothing when there is no current back stack entry.
    nav.currentBackStackEntry?.savedStateHandle?.apply {
        set("assistantResumeSessionId", sessionId)
        set("assistantResumeChatType", chatType)
        set("assistantResumeSourceType", sourceType)
        set("assistantResumeWithoutCreate", true)
        set("assistantResumeAnchorMessageId", anchorMessageId?.takeIf { it > 0 } ?: 0L)
    }
}
