/*
 * Drives an assistant chat screen through a StateFlow of UI state and a SharedFlow of one-off
 * effects such as snackbars and a calendar-settings prompt. When a streamed assistant reply fails
 * or ends, the handlers here reset per-stream flags, fold the resources attached to that send into
 * the conversation's resource list, clear the streaming marker on the reply bubble and reload
 * messages. A generation number captured by each stream guards every step, so a stream that
 * finishes late cannot overwrite the state of a newer one. If the server sent no query_schedule
 * event, a local calendar lookup may add a schedule card before the bubble is finalized.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.ai.realtime.ScheduleQueryLocalFallback
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.storage.AiChatMessageIdCache
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.ui.components.assistant.mergeSelectedResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

  private val appCtx: Context = application.applicationContext

  internal val _uiState = MutableStateFlow(AssistantChatUiState())
  /**
   * With no replay and a buffer of 8, emit rarely suspends; effects emitted while nobody is
   * collecting are dropped.
   */
  private val _effects = MutableSharedFlow<AssistantChatEffect>(extraBufferCapacity = 8)

  private var conversationResources = emptyList<RealtimeVoiceSelectedResource>()
  /**
   * Holds the resources attached to the send now in flight. They join conversationResources only
   * when the stream ends normally or pauses for location, and they are discarded on error.
   */
  private var pendingSendResources = emptyList<RealtimeVoiceSelectedResource>()

  internal var locationPromptTtsActive = false

  private var pendingLocationRequestId: String? = null
  private var pendingLocationAssistantKey: String? = null

  /**
   * Handlers compare this with the generation they captured; any mismatch means a newer stream
   * owns the UI, and the handler backs off.
   */
  internal var streamGeneration: Long = 0L

  private var userAskOrdinalInSession = 0

  private var receivedQueryScheduleThisStream: Boolean = false

  /**
   * Both end-of-stream paths in handleAssistantStreamFinally reset this, so the suppression lasts
   * for one stream only.
   */
  private var suppressStreamTextForScheduleQuery: Boolean = false

  private var streamTtsLang: String? = null

  private fun handleAssistantStreamError(e: Throwable) {
    Timber.tag("AssistantChatVM").e("stream failed: ${e.message}", e)
    // Clearing first keeps a failed send's resources out of the conversation list.
    pendingSendResources = emptyList()
    viewModelScope.launch {
      _effects.emit(AssistantChatEffect.ShowSnackbar("AI 回复异常，请稍后重试"))
      // The callback ignores its second argument and only flips aiAccessInactive in the UI state.
      ensureConversationAccessOrDeactivate(
        appContext = appCtx,
        sessionId = _uiState.value.sessionId,
        e = e,
        setAiAccessInactive = { inactive, _ -> _uiState.update { it.copy(aiAccessInactive = inactive) } },
        emit = { _effects.emit(it) },
        tag = "AssistantChatVM",
      )
    }
  }

  /**
   * Ends a stream in one of three ways: stale (nothing changes), waiting for location on this
   * reply (the bubble stays open), or normal finalization, which runs in a coroutine because the
   * calendar fallback suspends.
   */
  private fun handleAssistantStreamFinally(assistantKey: String, askOrdinal: Int, myGeneration: Long) =
    run {
      val ui = _uiState.value.messages.firstOrNull { it.stableKey == assistantKey }
      Timber.tag("AssistantChatVM").i(
        "handleAssistantStreamFinally enter ask#$askOrdinal key=$assistantKey myGen=$myGeneration currentGen=$streamGeneration targetBefore={len=${ui?.content?.length ?: -1},isStreaming=${ui?.isStreaming}} ${diagStreamingBubblesSummary()}",
      )
      when {
        // `return@run` leaves the handler, so a stale stream touches no flags, resources or
        // messages.
        streamGeneration != myGeneration ->
          Timber.tag("AssistantChatVM").i(
            "schedule_query_diag ask#$askOrdinal skip_finally stale_stream gen=$myGeneration currentGen=$streamGeneration stale_skip=true key=$assistantKey targetStillStreaming=${ui?.isStreaming} ${diagStreamingBubblesSummary()}",
          ).also { return@run }

        // Applies only when the pending location request belongs to this exact reply. The
        // screen-level isStreaming is cleared while the bubble keeps its flag, and the reload and
        // auto-TTS steps are skipped.
        _uiState.value.awaitingLocation && pendingLocationRequestId != null &&
          pendingLocationAssistantKey == assistantKey ->
          Timber.tag("AssistantChatVM")
            .i("location auto-flow stream_end awaiting keep prompt ttsActive=$locationPromptTtsActive key=$assistantKey")
            .also {
              suppressStreamTextForScheduleQuery = false
              if (pendingSendResources.isNotEmpty()) {
                setConversationResources(
                  mergeSelectedResources(conversationResources, pendingSendResources),
                )
                RealtimeVoiceDemoScope.clearSelectedResources()
                pendingSendResources = emptyList()
              }
              // 保持 isStreaming=true
              _uiState.update { state ->
                state.copy(
                  awaitingLocation = true,
                  messages = state.messages.map { m ->
                    if (m.stableKey == assistantKey) m.copy(isStreaming = true) else m
                  },
                  isStreaming = false,
                )
              }
              return@run
            }

        else -> Unit
      }

      // Reaching this line means the generation is current and no location prompt is pending for
      // this reply.
      suppressStreamTextForScheduleQuery = false

      if (pendingSendResources.isNotEmpty()) {
        setConversationResources(
          mergeSelectedResources(conversationResources, pendingSendResources),
        )
        RealtimeVoiceDemoScope.clearSelectedResources()
        pendingSendResources = emptyList()
      }

      viewModelScope.launch {
        val localFallbackShown =
          if (!receivedQueryScheduleThisStream) {
            // The fallback is tried only when the server sent no query_schedule during this
            // stream.
            tryLocalScheduleQueryFallback(askOrdinal, myGeneration)
          } else {
            false
          }
        // The fallback may have suspended on calendar IO, so a newer stream could have started in
        // the meantime.
        if (streamGeneration != myGeneration) return@launch
        val queryCardsNow = _uiState.value.messages.count { it.scheduleQuery != null }
        val verdict =
          when {
            receivedQueryScheduleThisStream -> "VERDICT=got_query_schedule"
            localFallbackShown -> "VERDICT=client_local_calendar_fallback ask#$askOrdinal"
            else -> "VERDICT=no_card_server_did_not_send_query_schedule ask#$askOrdinal"
          }
        Timber.tag("AssistantChatVM").i(
          "schedule_query_diag ask#$askOrdinal stream_end receivedQuerySchedule=$receivedQueryScheduleThisStream localFallback=$localFallbackShown queryCardsNow=$queryCardsNow gen=$myGeneration currentGen=$streamGeneration $verdict",
        )
        _uiState.update { state ->
          state.copy(
            messages =
              state.messages.map { m ->
                if (m.stableKey == assistantKey) {
                  // The server messageId is remembered under session, role and content before
                  // streaming ends. Bubbles without an id skip this step.
                  m.messageId?.let { mid ->
                    AiChatMessageIdCache.remember(
                      context = appCtx,
                      sessionId = state.sessionId,
                      role = m.role,
                      content = m.content,
                      messageId = mid,
                    )
                  }
                  m.copy(isStreaming = false)
                } else {
                  m
                }
              },
            isStreaming = false,
          )
        }
        val clearedUi = _uiState.value.messages.firstOrNull { it.stableKey == assistantKey }
        Timber.tag("AssistantChatVM").i(
          "handleAssistantStreamFinally cleared ask#$askOrdinal key=$assistantKey afterIsStreaming=${clearedUi?.isStreaming} ${diagStreamingBubblesSummary()}",
        )
        // Auto-TTS runs only for plain replies; a query, create or mutation card on the bubble
        // suppresses it.
        val assistantUi = _uiState.value.messages.lastOrNull { it.stableKey == assistantKey }
        if (
          assistantUi != null &&
          assistantUi.scheduleQuery == null &&
          assistantUi.scheduleCreate == null &&
          assistantUi.scheduleMutation == null
        ) {
          // A blank or null bubble language keeps the earlier streamTtsLang; for example, ""
          // leaves the previous value in place.
          streamTtsLang = assistantUi.contentLanguageCode?.takeIf { it.isNotBlank() } ?: streamTtsLang
          finishStreamAutoTtsIfNeeded()
        }
        // Passing myGeneration lets the reload be tied to this stream's generation.
        reloadMessages(showLoading = true, streamGenerationToken = myGeneration)
      }
    }

  /**
   * After stream ends: if the server did not emit query_schedule, build a local card from the
   * device calendar when the last user turn looks like a schedule query.
   */
  private suspend fun tryLocalScheduleQueryFallback(askOrdinal: Int, myGeneration: Long): Boolean {
    // Takes the newest user-role message, matched case-insensitively, so "User" also counts.
    val lastUser = _uiState.value.messages.lastOrNull { it.role.equals("user", ignoreCase = true) }
      ?: return false
    if (!ScheduleQueryLocalFallback.looksLikeScheduleQueryAsk(lastUser.content)) return false
    // Without permission the user is sent toward the settings screen and no card is shown.
    if (!ScheduleQueryLocalFallback.hasReadCalendarPermission(appCtx)) {
      Timber.tag("AssistantChatVM")
        .i("schedule_query_diag ask#$askOrdinal local_fallback skipped no_calendar_permission")
      _effects.emit(AssistantChatEffect.ShowCalendarPermissionSettings)
      return false
    }
    // The calendar is read on the IO dispatcher; a null result means no card.
    val q = withContext(Dispatchers.IO) { ScheduleQueryLocalFallback.loadTodayScheduleQueryResult(appCtx) }
      ?: return false
    // Checked again after the IO switch, so a stale stream never adds a card.
    if (streamGeneration != myGeneration) return false
    upsertScheduleQueryCard(q, turnId = null, askOrdinal = askOrdinal)
    Timber.tag("AssistantChatVM").i(
      "schedule_query_diag ask#$askOrdinal local_fallback hung_card items=${q.items.size} startLocal=${q.startLocal}",
    )
    // true selects the client_local_calendar_fallback verdict in the end-of-stream log.
    return true
  }

}
