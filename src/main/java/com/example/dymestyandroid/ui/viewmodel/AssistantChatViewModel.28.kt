/*
 * Turns a session's fetched message rows into the bubble list the assistant chat shows. Rows are
 * sorted by creation time. Tool rows that parse as schedule-create drafts become card-only
 * bubbles, and a later card with the same idempotency key replaces an earlier one. User and
 * assistant rows become text bubbles that inherit their stable key, schedule cards and turn id
 * from a matching local bubble. The list then passes through a fixed chain: preserved local cards,
 * the session's stored query, mutation and create cards, voice handoff cards, and the local
 * trailing assistant answer.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.ai.realtime.ScheduleCreateCardStore
import com.example.dymestyandroid.ai.realtime.ScheduleMutationCardStore
import com.example.dymestyandroid.ai.realtime.ScheduleQueryCardStore
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.scheduleCreateDraftFromToolResultContent
import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.data.aichat.preserveLocalTrailingAssistantAnswerIfMissingFromApi
import com.example.dymestyandroid.data.aihistory.AiHistoryMapper
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.ui.mergeApiBubblesWithPreservedScheduleCards
import com.example.dymestyandroid.ui.mergeScheduleCardsByUserOrdinal
import com.example.dymestyandroid.ui.mergeStoredScheduleCreateCards
import com.example.dymestyandroid.ui.mergeStoredScheduleMutationCards
import com.example.dymestyandroid.ui.mergeStoredScheduleQueryCards
import timber.log.Timber

// This file holds one part of the AssistantChatViewModel class. It covers
// turning fetched message rows into chat bubbles and merging stored schedule cards into them.
// Members used here but declared elsewhere in the class:
//   private fun resolveCreateDraftFromLocalState(toolDraft: VoiceScheduleCreateDraft, prevCreate: VoiceScheduleCreateDraft?): VoiceScheduleCreateDraft
//   private fun applyMessageRows(rows: List<MessageList>, preserveScheduleCards: Boolean, hist: String, sid: String, conversationSelectedResources: List<AiChatSelectedResourceResp>?, scrollToMessageId: Long?)
//   class PreparedHistoryBubbles
class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Application context passed to the card stores, so the per-session lookups never depend on an
     * activity.
     */
    private val appCtx = application.applicationContext

    /**
     * prevMessages is the current bubble list; it is used for lookups only when
     * preserveScheduleCards is true, but it is always handed to the trailing-answer step.
     * voiceHandoff is merged only when it is non-null and non-empty.
     */
    private fun prepareMergedBubblesFromRows(
        rows: List<MessageList>,
        preserveScheduleCards: Boolean,
        sid: String,
        prevMessages: List<ChatBubbleUi>,
        voiceHandoff: Map<Int, List<ChatBubbleUi>>?,
    ): PreparedHistoryBubbles {
        // sortedBy is stable, so rows with equal createTime keep their fetched order.
        val sorted = rows.sortedBy { it.createTime }
        // With preservation off, local is empty, so no draft or bubble is inherited, the
        // preservable log list stays empty, and stable keys fall back to the msg_ or api_ forms.
        val local = if (preserveScheduleCards) prevMessages else emptyList()
        val localUserCount = local.count { it.role.equals("user", ignoreCase = true) }
        Timber.tag("ScheduleCardDiag")
            .i(
                "applyMessageRows start rows=${sorted.size} preserve=$preserveScheduleCards prevMsgs=${prevMessages.size} " +
                    "prevUsers=$localUserCount prevCreateKeys=[" +
                    local.mapIndexedNotNull { idx, ui ->
                        ui.scheduleCreate?.let { "${idx}:${ui.stableKey}:${it.idempotencyKey}" }
                    }.joinToString(",") +
                    "] session=$sid",
            )
        val apiBubbles = mutableListOf<ChatBubbleUi>()
        sorted.forEachIndexed { i, m: MessageList ->
            val role = m.role ?: ""
            val content = m.content.orEmpty()
            // Rows with blank or null content are dropped for every role, but i still counts them,
            // so api_ and schedule_create_api_ keys follow the sorted row position rather than the
            // bubble position.
            if (content.isBlank()) return@forEachIndexed
            when {
                role.equals("tool", ignoreCase = true) -> {
                    // Tool content that yields no draft adds nothing.
                    scheduleCreateDraftFromToolResultContent(content)?.let { d: VoiceScheduleCreateDraft ->
                        val key = d.idempotencyKey
                        // The earlier local draft is looked up only for a non-null key; the first
                        // matching local bubble wins.
                        val prevCreate =
                            if (preserveScheduleCards && key != null) {
                                local.firstOrNull { ui -> ui.scheduleCreate?.idempotencyKey == key }?.scheduleCreate
                            } else {
                                null
                            }
                        val resolvedDraft = resolveCreateDraftFromLocalState(d, prevCreate)
                        // Only bubbles built earlier in this pass are searched, and a null key
                        // never matches. Example: rows tool(key A), user, tool(key A) leave one
                        // card at index 0, before the user bubble, holding the second draft.
                        val idx = if (key != null) apiBubbles.indexOfLast { it.scheduleCreate?.idempotencyKey == key } else -1
                        Timber.tag("ScheduleCardDiag")
                            .i("applyMessageRows tool rowIdx=$i messageId=${m.id} key=$key existingIdx=$idx action=${if (idx >= 0) "replace" else "add"}")
                        // Keeping the replaced bubble's stable key gives the card the same list
                        // identity after the update.
                        val toolStable =
                            if (idx >= 0) {
                                apiBubbles[idx].stableKey
                            } else {
                                // A new card with message id 42 gets schedule_create_msg_42;
                                // without an id, the row index is used.
                                m.id?.let { "schedule_create_msg_$it" } ?: "schedule_create_api_$i"
                            }
                        // A replaced card keeps the draft id of the bubble it replaces.
                        val bubbleDraft =
                            if (idx >= 0) {
                                // The !! holds because idx was found by matching a non-null
                                // scheduleCreate.
                                resolvedDraft.copy(draftId = apiBubbles[idx].scheduleCreate!!.draftId)
                            } else {
                                resolvedDraft
                            }
                        val toolBubble =
                            ChatBubbleUi(
                                stableKey = toolStable,
                                role = "assistant",
                                content = "",
                                messageId = m.id,
                                scheduleCreate = bubbleDraft,
                            )
                        if (idx >= 0) {
                            apiBubbles[idx] = toolBubble
                        } else {
                            apiBubbles.add(toolBubble)
                        }
                    }
                }
                role.equals("user", ignoreCase = true) || role.equals("assistant", ignoreCase = true) -> {
                    val isAssistant = role.equals("assistant", ignoreCase = true)
                    // Assistant rows carrying a hidden history payload are skipped; user rows are
                    // never checked.
                    if (isAssistant && AiHistoryMapper.isHiddenHistoryPayload(content)) return@forEachIndexed
                    val msgId = m.id
                    // Inheritance needs both the same message id and the same role, ignoring case;
                    // rows without an id inherit nothing.
                    val prevBubble =
                        if (msgId != null) {
                            local.firstOrNull { ui -> ui.messageId == msgId && ui.role.equals(role, ignoreCase = true) }
                        } else {
                            null
                        }
                    // Key priority: the local bubble's key, then msg_<id>, then
                    // api_<index>_<role>.
                    val stable =
                        prevBubble?.stableKey
                            ?: if (msgId != null) {
                                "msg_$msgId"
                            } else {
                                "api_${i}_${m.role}"
                            }
                    if (isAssistant) {
                        Timber.tag("AssistantBubbleDiag")
                            .i(
                                "source=apply_rows USED={messageId=$msgId,role=$role,contentLen=${content.length}," +
                                    "contentLanguageCode=${m.contentLanguageCode},stableKey=$stable} " +
                                    "UNUSED={createTime=${m.createTime},selectedResourcesCount=${m.selectedResources?.size}} " +
                                    "preserved={scheduleQuery=${prevBubble?.scheduleQuery != null}," +
                                    "scheduleCreate=${prevBubble?.scheduleCreate != null}," +
                                    "scheduleMutation=${prevBubble?.scheduleMutation != null},turnId=${prevBubble?.turnId}}",
                            )
                    }
                    // Copying the local bubble's cards and turn id onto the refreshed text bubble
                    // keeps cards attached to a message across reloads.
                    apiBubbles.add(
                        ChatBubbleUi(
                            stableKey = stable,
                            role = m.role,
                            content = m.content,
                            messageId = m.id,
                            contentLanguageCode = m.contentLanguageCode,
                            scheduleQuery = prevBubble?.scheduleQuery,
                            scheduleCreate = prevBubble?.scheduleCreate,
                            scheduleMutation = prevBubble?.scheduleMutation,
                            turnId = prevBubble?.turnId,
                        ),
                    )
                }
                else -> {}
            }
        }
        // This count is only compared with localUserCount in the log, to flag when the API
        // returned fewer user turns than the screen holds.
        val apiUserCount = apiBubbles.count { it.role.equals("user", ignoreCase = true) }
        // Feeds only the pre-merge log. It describes each local card-only bubble, meaning one with
        // blank content and at least one card, together with its user ordinal.
        val localV2Preservable =
            local.mapIndexedNotNull { idx, ui ->
                when {
                    ui.role.equals("user", ignoreCase = true) -> {
                        null
                    }
                    ui.content.isBlank() && (ui.scheduleCreate != null || ui.scheduleQuery != null || ui.scheduleMutation != null) -> {
                        // Ordinal of the last user bubble before this card; cards before any user bubble are skipped.
                        val ord = local.take(idx).count { it.role.equals("user", ignoreCase = true) } - 1
                        // Example: local [user, card, user, card] gives ord 0 for index 1 and ord
                        // 1 for index 3; a card at index 0 gives -1 and is left out.
                        if (ord >= 0) {
                            "ord=$ord:key=${ui.stableKey}:idem=${ui.scheduleCreate?.idempotencyKey}:q=${ui.scheduleQuery != null}:m=${ui.scheduleMutation != null}"
                        } else {
                            null
                        }
                    }
                    else -> {
                        null
                    }
                }
            }
        Timber.tag("ScheduleCardDiag")
            .i(
                "applyMessageRows preMerge apiBubbles=${apiBubbles.size} apiUsers=$apiUserCount prevUsers=$localUserCount " +
                    "preservable=[${localV2Preservable.joinToString(";")}] apiUserCountLtPrev=${apiUserCount < localUserCount}",
            )
        // Preserved local cards are merged only when preservation is on; otherwise the API bubbles
        // go straight to the store merges.
        val mergedForQuery =
            if (preserveScheduleCards) {
                mergeApiBubblesWithPreservedScheduleCards(apiBubbles, local)
            } else {
                apiBubbles
            }
        // The stores are read on every call, whatever preserveScheduleCards is, so persisted cards
        // come back even when local ones are not kept.
        val queryStored = ScheduleQueryCardStore.cardsForSession(appCtx, sid)
        val withQueryRestored = mergeStoredScheduleQueryCards(mergedForQuery, queryStored)
        val mutationStored = ScheduleMutationCardStore.cardsForSession(appCtx, sid)
        // Each store merge takes the previous merge's output, in the order query, mutation,
        // create.
        val withMutationRestored = mergeStoredScheduleMutationCards(withQueryRestored, mutationStored)
        val createStored = ScheduleCreateCardStore.cardsForSession(appCtx, sid)
        val withCreateRestored = mergeStoredScheduleCreateCards(withMutationRestored, createStored)
        val restoredForLiveTrailingMerge = withCreateRestored
        // Handoff cards are applied after all stored cards, on the fully restored list.
        val withHandoff =
            if (voiceHandoff.isNullOrEmpty()) {
                restoredForLiveTrailingMerge
            } else {
                mergeScheduleCardsByUserOrdinal(restoredForLiveTrailingMerge, voiceHandoff)
            }
        // History 返回的 assistant 空气泡可能滞后于本地实时气泡；若本地仍有正文且 API 未覆盖，则保留本地全文。
        val merged =
            preserveLocalTrailingAssistantAnswerIfMissingFromApi(prevMessages, withHandoff)
        // Logs where each create card ended up, plus the sorted keys of the three stored card maps
        // for the session.
        Timber.tag("ScheduleCardDiag")
            .i(
                "applyMessageRows postMerge merged=${merged.size} createCards=[" +
                    merged.mapIndexedNotNull { idx, ui ->
                        ui.scheduleCreate?.let { "${idx}:${ui.stableKey}:${it.idempotencyKey}" }
                    }.joinToString(",") +
                    "] storedQueryOrds=${queryStored.keys.sorted()} storedMutationOrds=${mutationStored.keys.sorted()} " +
                    "storedCreateOrds=${createStored.keys.sorted()}",
            )
        // The merged list is wrapped for the caller, which applies it.
        return PreparedHistoryBubbles(merged)
    }
}
