/*
 * Builds string keys for selected resources and uses them to normalize, merge and diff resource
 * lists. Before submission, toSubmitRef drops blank operation ids and non-positive ids. Merging
 * keeps first-seen order, and a later entry with the same key replaces the earlier one; diffing
 * keeps only pending entries whose keys are absent from the conversation.
 */
package com.example.dymestyandroid.ui.components.assistant

import com.example.dymestyandroid.api.AiChatSelectedResourceResp
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource

const val MaxConversationSelectedResources = 5

// Keys by operation id when present, otherwise by positive id (0 when missing).
fun selectedResourceKey(
    type: String,
    operationId: String?,
    id: Long?,
): String {
    val normalizedType = type.trim().lowercase()
    val normalizedOperationId = operationId?.trim().orEmpty()
    if (normalizedOperationId.isNotEmpty()) {
        return "$normalizedType|op|$normalizedOperationId"
    }
    // For example, type " Doc " with a blank operation id and id -3 gives "doc|id|0", so every
    // entry of one type lacking both ids shares a key.
    return "$normalizedType|id|${id?.takeIf { it > 0 } ?: 0L}"
}

fun RealtimeVoiceSelectedResource.resourceKey(): String =
    selectedResourceKey(type = type, operationId = operationId, id = id)

fun AiChatSelectedResourceResp.resourceKey(): String =
    selectedResourceKey(type = type, operationId = operationId, id = id)

fun AiChatSelectedResourceResp.toSubmitRef(): RealtimeVoiceSelectedResource =
    RealtimeVoiceSelectedResource(
        type = type,
        id = id?.takeIf { it > 0 },
        operationId = operationId?.trim()?.takeIf { it.isNotEmpty() },
    )

fun RealtimeVoiceSelectedResource.toSubmitRef(): RealtimeVoiceSelectedResource =
    RealtimeVoiceSelectedResource(
        type = type.trim(),
        id = id?.takeIf { it > 0 },
        operationId = operationId?.trim()?.takeIf { it.isNotEmpty() },
    )

fun mergeSelectedResources(
    existing: List<RealtimeVoiceSelectedResource>,
    added: List<RealtimeVoiceSelectedResource>,
): List<RealtimeVoiceSelectedResource> {
    // Here existing comes back as given, without toSubmitRef normalization.
    if (added.isEmpty()) return existing
    val merged = linkedMapOf<String, RealtimeVoiceSelectedResource>()
    existing.forEach { merged[it.resourceKey()] = it.toSubmitRef() }
    // The linked map keeps the position of the first key seen, while an added entry with the same
    // key replaces its value.
    added.forEach { merged[it.resourceKey()] = it.toSubmitRef() }
    return merged.values.toList()
}

fun diffSelectedResources(
    pending: List<RealtimeVoiceSelectedResource>,
    conversation: List<RealtimeVoiceSelectedResource>,
): List<RealtimeVoiceSelectedResource> {
    if (pending.isEmpty()) return emptyList()
    val conversationKeys = conversation.map { it.resourceKey() }.toSet()
    return pending
        .map { it.toSubmitRef() }
        .filter { it.resourceKey() !in conversationKeys }
}
