/*
 * Turns streamed assistant client actions into chat state: recording and translation enables go to
 * the realtime voice handler, while schedule create, query, update and delete actions become
 * assistant card bubbles in a single message-list state flow. Each card is upserted inside an
 * atomic state update, so a repeated action for the same turn replaces its card in place instead
 * of adding another. Create cards are matched by idempotency key or turn id and merged so later
 * stream events cannot undo progress. Query cards are also saved to a per-session store, keyed by
 * the zero-based ordinal of the latest user message.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceClientAction
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceClientActionHandler
import com.example.dymestyandroid.ai.realtime.ScheduleQueryCardStore
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateStatus
import com.example.dymestyandroid.ai.realtime.VoiceScheduleQueryResult
import com.example.dymestyandroid.ai.realtime.parseScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.parseScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.parseScheduleQueryParams
import com.example.dymestyandroid.api.AiChatStreamEvent
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.ui.indexOfScheduleQueryCardInCurrentTurn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

class AssistantChatViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * The application context is used rather than any activity context; it is passed to the voice
     * handler and the query card store.
     */
    private val appCtx: Context = application.applicationContext
    private val _uiState = MutableStateFlow(AssistantChatUiState())
    /**
     * Used as the default ask ordinal for query cards when the caller does not pass one.
     */
    private var userAskOrdinalInSession: Int = 0
    // 本輪是否收過 query/schedule client_action。
    private var receivedQueryScheduleThisStream: Boolean = false

    private fun applyClientAction(event: AiChatStreamEvent.ClientAction, askOrdinal: Int) {
        Timber.tag("AssistantChatVM").i(
            "schedule_query_diag ask#$askOrdinal client_action action=${event.action} module=${event.module} turnId=${event.turnId} paramKeys=${event.params.keys}"
        )
        // Action and module are paired so each branch must match both values; any other pair is
        // only logged and dropped.
        when (event.action to event.module) {
            "enable" to "recording",
            "enable" to "translation" -> {
                Timber.tag("AssistantChatVM").i(
                    "client_action enable/${event.module} → RealtimeVoiceClientActionHandler willAbort=false uiStreaming=${_uiState.value.streaming} ${diagStreamingBubblesSummary()}"
                )
                RealtimeVoiceClientActionHandler.handle(
                    appCtx,
                    RealtimeVoiceClientAction(
                        action = event.action,
                        module = event.module,
                        params = event.params,
                        turnIdFromServer = event.turnId
                    )
                )
            }
            "create" to "schedule" -> {
                val draft = parseScheduleCreateDraft(event.params)
                if (draft != null) {
                    val ik = draft.idempotencyKey
                    // This check scans the whole message list, not only the current turn, so a key
                    // already seen in an earlier turn still blocks a second confirmation.
                    val already = ik != null &&
                        _uiState.value.messages.any { it.scheduleCreate?.idempotencyKey == ik }
                    Timber.tag("ScheduleCardDiag").i(
                        "applyClientAction create/schedule idempotencyKey=$ik workflowId=${draft.workflowId} already=$already msgs=${_uiState.value.messages.size} turnId=${event.turnId}"
                    )

                    // The upsert runs before the confirmation lookup so the draft id searched for
                    // below is the one stored on the card, which may be a kept earlier draft id.
                    upsertScheduleCreateCard(draft, event.turnId)

                    if (!already) {
                        val draftIdToConfirm = _uiState.value.messages
                            .asReversed()
                            .firstOrNull { bubble ->
                                val sc = bubble.scheduleCreate
                                // A keyed draft matches only the same key; a keyless draft takes
                                // the newest create card, limited to the event's turn when a turn
                                // id is present.
                                sc?.idempotencyKey == ik || (ik == null && sc != null && (event.turnId == null || bubble.turnId == event.turnId))
                            }
                            ?.scheduleCreate
                            ?.draftId
                        draftIdToConfirm?.let { confirmScheduleCreate(it) }
                    }
                }

            }
            "query" to "schedule" -> {
                // The flag is set before parsing, so a query action that fails to parse still
                // counts as received.
                receivedQueryScheduleThisStream = true
                val parsed = parseScheduleQueryParams(event.params)
                if (parsed != null) {
                    Timber.tag("AssistantChatVM").i(
                        "schedule_query_diag ask#$askOrdinal query/schedule parsed items=${parsed.items.size} totalCount=${parsed.totalCount} startLocal=${parsed.startLocal} endLocalExclusive=${parsed.endLocalExclusive} rangeLabel=${parsed.rangeLabel} turnId=${event.turnId}"
                    )
                    upsertScheduleQueryCard(parsed, event.turnId, askOrdinal)
                } else {
                    // The log records the runtime type of the items parameter, which is the detail
                    // needed to see why parsing was rejected.
                    Timber.tag("AssistantChatVM").w(
                        "schedule_query_diag ask#$askOrdinal query/schedule parse_failed turnId=${event.turnId} keys=${event.params.keys} itemsType=${event.params["items"]?.javaClass?.simpleName}"
                    )
                }
            }
            "update" to "schedule",
            "delete" to "schedule" -> {
                val parsed = parseScheduleMutationDraft(event.action, event.params)
                if (parsed == null) {
                    Timber.tag("AssistantChatVM").w("schedule_mutation parse_failed action=${event.action} keys=${event.params.keys}")
                } else {
                    // A parse failure is logged with the parameter keys only and leaves the
                    // message list unchanged.
                    upsertScheduleMutationCard(restoreFromIdempotency(parsed), event.turnId)
                }
            }
            else -> {
                Timber.tag("AssistantChatVM").w("client_action ignored action=${event.action} module=${event.module}")
            }
        }
    }

    private fun upsertScheduleCreateCard(draft: VoiceScheduleCreateDraft, turnId: String?) {
        _uiState.update { current ->
            val list = current.messages.toMutableList()
            // 限定搜：只在最後一則 user message 之後尋找既有卡片，
            // 不會誤命中更早同 idempotencyKey 的舊卡。
            val lastUserIdx = list.indexOfLast { it.role.equals("user", ignoreCase = true) }
            // With no user message, lastUserIdx is -1 and searchFrom is 0, so the whole list is
            // searched; with a user message at index 3, only indices 4 onward are searched.
            val searchFrom = (lastUserIdx + 1).coerceAtLeast(0)
            val ik = draft.idempotencyKey
            // The indexed list is walked in reverse, so the newest matching create card in the
            // current turn wins when several match.
            val existingIdxRaw = list.withIndex().toList().asReversed().firstOrNull { (idx, bubble) ->
                idx >= searchFrom && bubble.scheduleCreate != null &&
                    (if (ik != null) bubble.scheduleCreate!!.idempotencyKey == ik
                    else turnId == null || bubble.turnId == turnId)
            }?.index
            val existingBubble = existingIdxRaw?.let { list.getOrNull(it) }
            Timber.tag("ScheduleCardDiag").i(
                "upsertScheduleCreateCard in incomingKey=$ik workflowId=${draft.workflowId} draftId=${draft.draftId} turnId=$turnId lastUserIdx=$lastUserIdx searchFrom=$searchFrom existingIdx=$existingIdxRaw msgs=${list.size} hit={stableKey=${existingBubble?.stableKey},messageId=${existingBubble?.messageId},draftId=${existingBubble?.scheduleCreate?.draftId},idempotencyKey=${existingBubble?.scheduleCreate?.idempotencyKey},contentLen=${existingBubble?.content?.length}}"
            )
            // 卡片 stableKey 以 draftId 組成，不使用 turnId。
            val cardKey = "schedule_create_${draft.draftId}"
            val card = ChatBubbleUi(
                stableKey = cardKey,
                role = "assistant",
                content = "",
                turnId = turnId,
                scheduleCreate = draft
            )
            if (existingIdxRaw != null) {
                val prev = list[existingIdxRaw].scheduleCreate
                // A prior status that is not PENDING is kept, and a PENDING one takes the incoming
                // status; a prior createdEventId is kept whenever it is non-null.
                val merged = if (prev != null) {
                    draft.copy(
                        // 保留既有卡片的 draftId。
                        draftId = prev.draftId,
                        // 非 PENDING 的狀態不被新 stream 蓋回。
                        status = if (prev.status != VoiceScheduleCreateStatus.PENDING) prev.status else draft.status,
                        createdEventId = prev.createdEventId ?: draft.createdEventId
                    )
                } else draft
                // Only the old stableKey and the merged draft carry over, because every other
                // field comes from the freshly built card, and keeping the stableKey preserves the
                // bubble's identity in the list.
                list[existingIdxRaw] = card.copy(
                    stableKey = list[existingIdxRaw].stableKey,
                    scheduleCreate = merged
                )
            } else {
                // New cards go at the end of the list, after the latest user message.
                list.add(card)
            }
            // When a card is appended, its index is the last position, so the log reports where
            // the card ended up in both cases.
            val outIdx = existingIdxRaw ?: (list.size - 1)
            val outBubble = list.getOrNull(outIdx)
            Timber.tag("ScheduleCardDiag").i(
                "upsertScheduleCreateCard out action=${if (existingIdxRaw != null) "replace" else "append"} outIdx=$outIdx outStableKey=${outBubble?.stableKey} outDraftId=${outBubble?.scheduleCreate?.draftId} msgs=${list.size}"
            )
            current.copy(messages = list)
        }
    }

    /**
     * The card is written inside the state update, and the store write happens afterwards using
     * values captured from the last lambda run.
     */
    private fun upsertScheduleQueryCard(
        result: VoiceScheduleQueryResult,
        turnId: String?,
        askOrdinal: Int = userAskOrdinalInSession
    ) {
        // These defaults fail the guard below, so the store is only written when the update lambda
        // actually set them.
        var sessionId = ""
        var userOrd = -1
        _uiState.update { current ->
            val list = current.messages.toMutableList()
            val existingIdx = indexOfScheduleQueryCardInCurrentTurn(list, turnId)
            // Without a turn id, the key falls back to the current time in milliseconds, so each
            // such new card gets its own key.
            val cardKey = "schedule_query_${turnId ?: System.currentTimeMillis()}"
            val merged = ChatBubbleUi(
                stableKey = cardKey,
                role = "assistant",
                content = "",
                turnId = turnId,
                scheduleQueryResult = result
            )
            if (existingIdx != null) {
                // The existing stableKey is reused, so a repeated query for the same turn swaps in
                // new results without changing the bubble's identity.
                list[existingIdx] = merged.copy(stableKey = list[existingIdx].stableKey)
                Timber.tag("AssistantChatVM").i(
                    "schedule_query_diag ask#$askOrdinal upsert_card replaced items=${result.items.size} turnId=$turnId"
                )
            } else {
                list.add(merged)
                Timber.tag("AssistantChatVM").i(
                    "schedule_query_diag ask#$askOrdinal upsert_card inserted items=${result.items.size} turnId=$turnId"
                )
            }
            sessionId = current.sessionId
            // Counts user messages and subtracts one to get a zero-based ordinal: three user
            // messages give 2, and none gives -1, which skips the store.
            userOrd = list.count { it.role.equals("user", ignoreCase = true) } - 1
            current.copy(messages = list)
        }
        // 只在狀態寫入成功後記住卡片，避免 update 重試時重複寫入。
        if (sessionId.isNotBlank() && userOrd >= 0) {
            // The stored entry is keyed by session id plus user ordinal, so it is tied to the
            // question that produced these results.
            ScheduleQueryCardStore.remember(appCtx, sessionId, userOrd, result)
        }
    }
}
