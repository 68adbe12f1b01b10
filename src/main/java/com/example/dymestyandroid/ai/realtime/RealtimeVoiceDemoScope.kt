/*
 * Holds process-wide lists of selected resources and enabled skill ids that callers assign
 * directly, clear together or one at a time, and render as a one-line summary.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource

/** Demo-time context for Realtime voice (resource keys + enabled skills). */
object RealtimeVoiceDemoScope {
    @Volatile var selectedResources: List<RealtimeVoiceSelectedResource> = emptyList()

    @Volatile var skillIds: List<String> = emptyList()

    /**
     * Resets resources only and leaves skillIds as they are.
     */
    fun clearSelectedResources() {
        selectedResources = emptyList()
    }

    fun clear() {
        selectedResources = emptyList()
        skillIds = emptyList()
    }

    fun summary(): String {
        val r =
            selectedResources.joinToString {
                // A trimmed, nonblank operationId wins: type "doc" with operationId " x " gives
                // "doc:op:x", while a null or blank one falls back to "doc:id:<id>".
                val optId = it.operationId?.trim().orEmpty()
                if (optId.isNotEmpty()) "${it.type}:op:$optId" else "${it.type}:id:${it.id}"
            }
        return "resources=[$r] skills=[${skillIds.joinToString()}]"
    }
}
