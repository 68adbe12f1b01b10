/*
 * AssistantAnalytics turns assistant-module events into EventLogger calls, run on a background IO
 * coroutine so the caller returns at once. Typed helpers pick a page constant and build the string
 * ext map, then route through log, either directly or via logSessionManager. The shared
 * voiceUiSurface, set through setVoiceUiSurface and read by statusPage, decides whether status
 * events are filed under the conversation or the call page. Call setVoiceUiSurface before status
 * events for them to land on the right page. Each event runs in its own launched coroutine, so
 * events are not written in a fixed order.
 */
package com.example.dymestyandroid.analytics

import android.content.Context
import com.example.dymestyandroid.storage.UserPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AssistantAnalytics {
    /**
     * SupervisorJob keeps one failed logging coroutine from cancelling the scope and blocking
     * every later event.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    enum class VoiceUiSurface { Conversation, Call }

    /**
     * Volatile makes a surface written on one thread visible to status calls made from any other
     * thread.
     */
    @Volatile
    private var voiceUiSurface: VoiceUiSurface = VoiceUiSurface.Conversation

    fun setVoiceUiSurface(surface: VoiceUiSurface) {
        voiceUiSurface = surface
    }

    /** 与当前展示的语音页对齐，避免 Conversation 链上誤用 AssistantCallViewController */
    fun statusPage(): String =
        when (voiceUiSurface) {
            VoiceUiSurface.Conversation -> PAGE_CONVERSATION
            VoiceUiSurface.Call -> PAGE_CALL
        }

    const val MODULE = "assistant"

    const val PAGE_CALL = "AssistantCallViewController"
    const val PAGE_CONVERSATION = "ConversationViewController"
    const val PAGE_SESSION_MANAGER = "RealtimeVoiceSessionManager"
    const val PAGE_AI_CONVERSATION_MANAGER = "AIConversationManager"
    const val DEFAULT_AGENT_ID = "YOUR_AGENT_ID"

    fun log(
        context: Context,
        action: String,
        page: String,
        result: Int? = null,
        durationMs: Int? = null,
        ext: Map<String, String>? = null,
        uid: Long? = null
    ) {
        // The application context is captured so the coroutine does not keep an Activity alive.
        val appContext = context.applicationContext
        scope.launch {
            // An explicit uid wins. Otherwise the stored user is read here, off the caller's
            // thread, and its id is parsed as a Long. No stored user, or an id that isn't numeric
            // such as "abc", gives null, while "42" gives 42.
            val resolvedUid = uid ?: UserPrefs.loadUser(appContext)?.id?.toString()?.toLongOrNull()
            EventLogger.log(
                context = appContext,
                uid = resolvedUid,
                module = MODULE,
                action = action,
                page = page,
                result = result,
                durationMs = durationMs,
                ext = ext
            )
        }
    }

    /**
     * 所有点击/按钮/页面 统一用 module=assistant。
     * 这里提供 Conversation/Call 两套页面常量，调用方按当前页面传入即可。
     */

    fun logConversation(
        context: Context,
        action: String,
        result: Int? = 1,
        durationMs: Int? = null,
        ext: Map<String, String>? = null,
        agentId: String = DEFAULT_AGENT_ID
    ) {
        // agentId is put in first and ext is merged over it, so an "agentId" key inside ext
        // replaces the parameter value.
        val merged = mutableMapOf("agentId" to agentId)
        if (ext != null) merged.putAll(ext)
        log(
            context = context,
            action = action,
            page = PAGE_CONVERSATION,
            result = result,
            durationMs = durationMs,
            ext = merged
        )
    }

    fun logCall(
        context: Context,
        action: String,
        result: Int? = 1,
        durationMs: Int? = null,
        ext: Map<String, String>? = null,
        agentId: String = DEFAULT_AGENT_ID
    ) {
        // Same merge order as logConversation: an "agentId" in ext overrides the agentId argument.
        val merged = mutableMapOf("agentId" to agentId)
        if (ext != null) merged.putAll(ext)
        log(
            context = context,
            action = action,
            page = PAGE_CALL,
            result = result,
            durationMs = durationMs,
            ext = merged
        )
    }

    fun logSessionManager(
        context: Context,
        action: String,
        result: Int? = null,
        durationMs: Int? = null,
        ext: Map<String, String>? = null
    ) {
        log(
            context = context,
            action = action,
            page = PAGE_SESSION_MANAGER,
            result = result,
            durationMs = durationMs,
            ext = ext
        )
    }

    fun logAiConversationManager(
        context: Context,
        action: String,
        result: Int? = null,
        durationMs: Int? = null,
        ext: Map<String, String>? = null
    ) {
        log(
            context = context,
            action = action,
            page = PAGE_AI_CONVERSATION_MANAGER,
            result = result,
            durationMs = durationMs,
            ext = ext
        )
    }

    /**
     * Flags are sent as "1"/"0" strings; for example enabled=true, muted=false gives {enabled=1,
     * muted=0}.
     */
    fun playbackToggleExt(enabled: Boolean, muted: Boolean): Map<String, String> =
        mapOf(
            "enabled" to if (enabled) "1" else "0",
            "muted" to if (muted) "1" else "0"
        )

    /** 归一化状态流埋点 */
    fun logStatusConnecting(context: Context) {
        // The page comes from statusPage, so it follows the surface most recently set.
        log(
            context = context,
            action = "status_connecting",
            page = statusPage(),
            result = 1
        )
    }

    fun logStatusReconnecting(context: Context) {
        log(
            context = context,
            action = "status_reconnecting",
            page = statusPage(),
            result = 1
        )
    }

    fun logStatusActive(context: Context) {
        log(
            context = context,
            action = "status_active",
            page = statusPage(),
            result = 1
        )
    }

    /**
     * Unlike the other status events, idle is always filed under PAGE_CONVERSATION, whatever the
     * current surface.
     */
    fun logStatusIdle(context: Context) {
        log(
            context = context,
            action = "status_idle",
            page = PAGE_CONVERSATION,
            result = 1
        )
    }

    fun logStatusEnded(
        context: Context,
        durationMs: Int?,
        reason: String?,
        sessionId: String?
    ) {
        // Null or blank values are dropped. The LinkedHashMap keeps reason before sessionId, and
        // ifEmpty sends no ext at all when both are missing.
        val ext = LinkedHashMap<String, String>()
        if (!reason.isNullOrBlank()) ext["reason"] = reason
        if (!sessionId.isNullOrBlank()) ext["sessionId"] = sessionId
        log(
            context = context,
            action = "status_ended",
            page = statusPage(),
            result = 1,
            durationMs = durationMs,
            ext = ext.ifEmpty { null }
        )
    }

    fun logStatusError(
        context: Context,
        reason: String,
        durationMs: Int? = null
    ) {
        // result 0 marks this as a failure; the other status events send 1.
        log(
            context = context,
            action = "status_error",
            page = statusPage(),
            result = 0,
            durationMs = durationMs,
            ext = mapOf("reason" to reason)
        )
    }

    fun logSessionStartOk(context: Context, sessionId: String?) {
        logSessionManager(
            context = context,
            action = "session_start_ok",
            result = 1,
            ext = sessionId?.takeIf { it.isNotBlank() }?.let { mapOf("sessionId" to it) }
        )
    }

    fun logSessionStartFail(context: Context, stage: String, reason: String) {
        logSessionManager(
            context = context,
            action = "session_start_fail",
            result = 0,
            ext = mapOf("stage" to stage, "reason" to reason)
        )
    }

    fun logRtcJoinOk(context: Context, sessionId: String?, elapsedMs: Long) {
        val ext = LinkedHashMap<String, String>()
        if (!sessionId.isNullOrBlank()) ext["sessionId"] = sessionId
        // A negative elapsed time is omitted and zero is kept. This map is passed on even when
        // empty, not converted to null.
        if (elapsedMs >= 0) ext["elapsedMs"] = elapsedMs.toString()
        logSessionManager(
            context = context,
            action = "rtc_join_ok",
            result = 1,
            ext = ext
        )
    }

    fun logRtcJoinFail(context: Context, code: String) {
        logSessionManager(
            context = context,
            action = "rtc_join_fail",
            result = 0,
            ext = mapOf("code" to code)
        )
    }

    fun logRtcLeave(context: Context, durationMs: Int?, reason: String?, sessionId: String?) {
        val ext = LinkedHashMap<String, String>()
        if (!reason.isNullOrBlank()) ext["reason"] = reason
        if (!sessionId.isNullOrBlank()) ext["sessionId"] = sessionId
        logSessionManager(
            context = context,
            action = "rtc_leave",
            result = 1,
            durationMs = durationMs,
            ext = ext.ifEmpty { null }
        )
    }

    fun logPlaybackComplete(context: Context, playbackToken: String?, playedMs: Long, sent: Boolean) {
        // playedMs is clamped at zero, so -5 is sent as "0".
        val ext = mutableMapOf(
            "playedMs" to playedMs.coerceAtLeast(0L).toString(),
            "sent" to if (sent) "1" else "0"
        )
        // The token is added only when present, after playedMs and sent.
        if (!playbackToken.isNullOrBlank()) ext["playbackToken"] = playbackToken
        logSessionManager(
            context = context,
            action = "playback_complete",
            result = 1,
            ext = ext
        )
    }
}
