/*
 * Rebuilds a chat bubble list from API results and puts back schedule cards (query, create and
 * mutation) keyed by the zero-based ordinal of the user message they followed. Each public merge
 * function builds an ordinal-to-cards map from a previous bubble list, a given map, or stored
 * results wrapped in blank assistant bubbles. Each passes that map to mergeCardsByUserOrdinal,
 * which inserts the cards at the end of that user's turn. The remaining helpers read a merged list
 * to decide whether a mutation card is still actionable and where the current turn's query card
 * sits.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ai.realtime.ScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.ScheduleMutationStatus
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateStatus
import com.example.dymestyandroid.ai.realtime.VoiceScheduleQueryResult

/**
 * 把上一份气泡列表中的排程卡片按「用户句序号」合并回 API 结果。
 */
internal fun mergeApiBubblesWithPreservedScheduleCards(
    apiBubbles: List<ChatBubbleUi>,
    prev: List<ChatBubbleUi>,
): List<ChatBubbleUi> {
    // With no previous bubbles there is nothing to carry over, so the API list is returned as is.
    if (prev.isEmpty()) return apiBubbles

    val cardsByUserOrdinal = LinkedHashMap<Int, MutableList<ChatBubbleUi>>()
    // Starts at -1 so the first user bubble gets ordinal 0; cards seen before any user bubble keep
    // -1 and are dropped by the check below.
    var userOrdinal = -1
    for (b in prev) {
        when {
            b.role.equals("user", ignoreCase = true) -> userOrdinal++
            isPreservableScheduleCard(b) -> {
                if (userOrdinal >= 0) {
                    cardsByUserOrdinal.getOrPut(userOrdinal) { mutableListOf() }.add(b)
                }
            }
        }
    }
    if (cardsByUserOrdinal.isEmpty()) return apiBubbles

    // For prev = [user A, card X, user B, card Y] the map is {0: [X], 1: [Y]}, and api = [user A,
    // reply a1, user B] merges to [user A, a1, X, user B, Y].
    return mergeCardsByUserOrdinal(apiBubbles, cardsByUserOrdinal)
}

/**
 * 按用户句序号把给定的排程卡片合并进 API 结果。
 */
internal fun mergeScheduleCardsByUserOrdinal(
    apiBubbles: List<ChatBubbleUi>,
    cardsByUserOrdinal: Map<Int, List<ChatBubbleUi>>,
): List<ChatBubbleUi> {
    if (cardsByUserOrdinal.isEmpty()) return apiBubbles
    // Copies each list into a mutable one because the shared merge takes a MutableMap of
    // MutableLists and removes entries as it goes.
    val mutable = LinkedHashMap<Int, MutableList<ChatBubbleUi>>()
    cardsByUserOrdinal.forEach { (ordinal, cards) ->
        mutable[ordinal] = cards.toMutableList()
    }
    return mergeCardsByUserOrdinal(apiBubbles, mutable)
}

/**
 * Wraps each stored query result in a blank assistant bubble keyed by its ordinal, then merges
 * them like preserved cards.
 */
internal fun mergeStoredScheduleQueryCards(
    apiBubbles: List<ChatBubbleUi>,
    storedByUserOrdinal: Map<Int, VoiceScheduleQueryResult>,
): List<ChatBubbleUi> {
    if (storedByUserOrdinal.isEmpty()) return apiBubbles
    val cards = LinkedHashMap<Int, MutableList<ChatBubbleUi>>()
    storedByUserOrdinal.forEach { (ordinal, result) ->
        cards[ordinal] = mutableListOf(
            ChatBubbleUi(
                stableKey = "schedule_query_stored_$ordinal",
                role = "assistant",
                content = "",
                scheduleQuery = result,
            ),
        )
    }
    return mergeCardsByUserOrdinal(apiBubbles, cards)
}

/**
 * Same as the query variant, but each bubble is keyed by the draft's idempotency key.
 */
internal fun mergeStoredScheduleMutationCards(
    apiBubbles: List<ChatBubbleUi>,
    storedByUserOrdinal: Map<Int, ScheduleMutationDraft>,
): List<ChatBubbleUi> {
    if (storedByUserOrdinal.isEmpty()) return apiBubbles
    val cards = LinkedHashMap<Int, MutableList<ChatBubbleUi>>()
    storedByUserOrdinal.forEach { (ordinal, draft) ->
        cards[ordinal] = mutableListOf(
            ChatBubbleUi(
                stableKey = "schedule_mutation_stored_${draft.idempotencyKey}",
                role = "assistant",
                content = "",
                scheduleMutation = draft,
            ),
        )
    }
    return mergeCardsByUserOrdinal(apiBubbles, cards)
}

/**
 * Keys each bubble by the draft's idempotency key, or by the ordinal when the key is null; a
 * keyless draft skips the create dedupe in the merge and is simply appended.
 */
internal fun mergeStoredScheduleCreateCards(
    apiBubbles: List<ChatBubbleUi>,
    storedByUserOrdinal: Map<Int, VoiceScheduleCreateDraft>,
): List<ChatBubbleUi> {
    if (storedByUserOrdinal.isEmpty()) return apiBubbles
    val cards = LinkedHashMap<Int, MutableList<ChatBubbleUi>>()
    storedByUserOrdinal.forEach { (ordinal, draft) ->
        cards[ordinal] = mutableListOf(
            ChatBubbleUi(
                stableKey = "schedule_create_stored_${draft.idempotencyKey ?: ordinal}",
                role = "assistant",
                content = "",
                scheduleCreate = draft,
            ),
        )
    }
    return mergeCardsByUserOrdinal(apiBubbles, cards)
}

/**
 * After each user bubble's segment (the non-user bubbles up to the next user bubble), appends the
 * cards for that user's ordinal. Bubbles before the first user bubble are copied with no cards,
 * and cards whose ordinal has no matching user bubble are never added.
 */
private fun mergeCardsByUserOrdinal(
    apiBubbles: List<ChatBubbleUi>,
    cardsByUserOrdinal: MutableMap<Int, MutableList<ChatBubbleUi>>,
): List<ChatBubbleUi> {
    val merged = ArrayList<ChatBubbleUi>(apiBubbles.size + cardsByUserOrdinal.values.sumOf { it.size })
    var userOrdinal = -1
    var i = 0
    while (i < apiBubbles.size) {
        val b = apiBubbles[i]
        if (b.role.equals("user", ignoreCase = true)) {
            merged.add(b)
            userOrdinal++
            i++
            val segmentStart = merged.size
            // 同一用户句之后、下一条用户句之前的内容。
            while (i < apiBubbles.size && !apiBubbles[i].role.equals("user", ignoreCase = true)) {
                merged.add(apiBubbles[i])
                i++
            }
            cardsByUserOrdinal.remove(userOrdinal)?.let { cards ->
                val snapshotHasQuery = merged.subList(segmentStart, merged.size)
                    .any { it.scheduleQuery != null }
                for (card in cards) {
                    // A query-only card is skipped when this turn already has a query bubble from
                    // the API, so the turn does not show two query cards.
                    if (
                        snapshotHasQuery &&
                        card.scheduleQuery != null &&
                        card.scheduleCreate == null &&
                        card.scheduleMutation == null
                    ) {
                        continue
                    }
                    val draft = card.scheduleCreate
                    val key = draft?.idempotencyKey
                    if (key != null) {
                        // Searches the whole merged list, not just this segment, so a create card
                        // with the same key in an earlier turn is updated instead of duplicated.
                        val existingIdx = merged.indexOfFirst {
                            it.scheduleCreate?.idempotencyKey == key
                        }
                        if (existingIdx >= 0) {
                            // 本地 PENDING 状态不覆盖已有卡片。
                            val existing = merged[existingIdx].scheduleCreate ?: continue
                            val incoming = card.scheduleCreate ?: continue
                            if (incoming.status == VoiceScheduleCreateStatus.PENDING) {
                                continue
                            }
                            // Keeps the existing bubble and draft, replacing only status, draftId
                            // and, when the incoming value is non-null, createdEventId.
                            merged[existingIdx] = merged[existingIdx].copy(
                                scheduleCreate = existing.copy(
                                    status = incoming.status,
                                    createdEventId = incoming.createdEventId ?: existing.createdEventId,
                                    draftId = incoming.draftId,
                                ),
                            )
                        } else {
                            merged.add(card)
                        }
                    } else {
                        val mutation = card.scheduleMutation
                        val mKey = mutation?.idempotencyKey
                        if (mKey != null) {
                            val existingIdx = merged.indexOfFirst {
                                it.scheduleMutation?.idempotencyKey == mKey
                            }
                            if (existingIdx >= 0) {
                                val existing = merged[existingIdx].scheduleMutation ?: continue
                                val incoming = card.scheduleMutation ?: continue
                                // Any other incoming status leaves the existing mutation card
                                // untouched and the stored card is dropped.
                                if (
                                    incoming.status == ScheduleMutationStatus.UPDATED ||
                                    incoming.status == ScheduleMutationStatus.REMOVED
                                ) {
                                    // 本地已更新/已删除状态覆盖已有卡片，保留其 draftId。
                                    merged[existingIdx] = merged[existingIdx].copy(
                                        scheduleMutation = incoming.copy(draftId = existing.draftId),
                                    )
                                }
                            } else {
                                merged.add(card)
                            }
                        } else {
                            merged.add(card)
                        }
                    }
                }
            }
        } else {
            merged.add(b)
            i++
        }
    }
    return merged
}

/**
 * Only blank-content bubbles carrying a query, create or mutation payload are carried over from
 * the previous list.
 */
private fun isPreservableScheduleCard(bubble: ChatBubbleUi): Boolean =
    bubble.content.isBlank() &&
        (bubble.scheduleQuery != null ||
            bubble.scheduleCreate != null ||
            bubble.scheduleMutation != null)

/** 当前是否存在晚于指定气泡的用户消息（下标越界时视为存在）。 */
internal fun hasUserMessageAfter(
    messages: List<ChatBubbleUi>,
    cardIndex: Int,
): Boolean {
    // An index outside the list counts as followed by a user message, which makes the callers
    // below treat the card as no longer active.
    if (cardIndex < 0 || cardIndex >= messages.size) return true
    return messages.drop(cardIndex + 1).any { it.role.equals("user", ignoreCase = true) }
}

/** 排程写入确认/选择卡是否仍可交互。 */
internal fun scheduleMutationActionsEnabled(
    messages: List<ChatBubbleUi>,
    cardIndex: Int,
): Boolean {
    if (cardIndex !in messages.indices) return false
    val draft = messages[cardIndex].scheduleMutation ?: return false
    // Only mutation cards waiting for a pick or a confirm, with no user message after them, stay
    // interactive.
    if (
        draft.status != ScheduleMutationStatus.PENDING_PICK &&
        draft.status != ScheduleMutationStatus.PENDING_CONFIRM
    ) {
        return false
    }
    return !hasUserMessageAfter(messages, cardIndex)
}

/** 历史排程卡是否已被后续用户消息覆盖（找不到该卡时也视为已覆盖）。 */
internal fun isScheduleMutationSupersededByNewerUserMessage(
    messages: List<ChatBubbleUi>,
    draftId: String,
): Boolean {
    val index = messages.indexOfFirst { it.scheduleMutation?.draftId == draftId }
    if (index < 0) return true
    return hasUserMessageAfter(messages, index)
}

/**
 * 定位最后一条用户消息之后的排程查询卡下标。
 */
internal fun indexOfScheduleQueryCardInCurrentTurn(
    messages: List<ChatBubbleUi>,
    turnId: String?,
): Int? {
    val userIndex = messages.indexOfLast { it.role.equals("user", ignoreCase = true) }
    // Null when there is no user message or it is the last bubble, since no card can follow it.
    if (userIndex < 0 || userIndex + 1 >= messages.size) return null
    // Returns the last matching index after the user message; a null turnId accepts a card from
    // any turn.
    return messages.indices.lastOrNull { i ->
        i > userIndex &&
            messages[i].scheduleQuery != null &&
            (turnId == null || messages[i].turnId == turnId)
    }
}
