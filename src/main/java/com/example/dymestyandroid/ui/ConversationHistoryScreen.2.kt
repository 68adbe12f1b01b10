/*
 * Helpers for a conversation history side sheet that read and write Compose MutableState values
 * and coordinate edit mode, selection, opening a conversation and detail prefetching. Edit mode is
 * a pair of states, a Boolean flag and a set of selected conversation ids, and these helpers
 * always change them together. Opening a conversation goes to a caller-supplied callback when one
 * exists and otherwise navigates by route, closing the sheet either way.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.net.Uri
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.data.aihistory.AiHistoryPrefetch

private fun readConversations(state: androidx.compose.runtime.MutableState<List<AiConversationHistoryItemResp>>): List<AiConversationHistoryItemResp> = state.value

private fun readIsLoading(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeIsLoading(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeIsMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIsMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun readIsSearching(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeIsSearching(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPage(state: androidx.compose.runtime.MutableState<Int>): Int = state.value

private fun writePage(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readIsEditing(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeIsEditing(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSelectedIds(state: androidx.compose.runtime.MutableState<Set<String>>): Set<String> = state.value

private fun readShowSheet(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeShowSheet(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Clears the flag and the selection together, so the next edit session never starts with ids left
 * over from the previous one.
 */
private fun exitEditMode(
    isEditingState: androidx.compose.runtime.MutableState<Boolean>,
    selectedIdsState: androidx.compose.runtime.MutableState<Set<String>>
) {
    writeIsEditing(isEditingState, false)
    setSelectedIds(selectedIdsState, emptySet())
}

/**
 * Starts a session with exactly the given id selected, replacing any earlier selection.
 */
internal fun enterEditMode(
    isEditingState: androidx.compose.runtime.MutableState<Boolean>,
    selectedIdsState: androidx.compose.runtime.MutableState<Set<String>>,
    conversationId: String
) {
    writeIsEditing(isEditingState, true)
    setSelectedIds(selectedIdsState, setOf(conversationId))
}

internal fun toggleSelected(
    selectedIdsState: androidx.compose.runtime.MutableState<Set<String>>,
    conversationId: String
) {
    val current = readSelectedIds(selectedIdsState)
    // Builds a new set instead of mutating the current one, and writes that set back. For example,
    // with {a, b} selected, toggling b gives {a} and toggling c gives {a, b, c}.
    val next = if (current.contains(conversationId)) current - conversationId else current + conversationId
    setSelectedIds(selectedIdsState, next)
}

private fun dismissSideSheet(
    onDismiss: () -> Any,
    isEditingState: androidx.compose.runtime.MutableState<Boolean>,
    selectedIdsState: androidx.compose.runtime.MutableState<Set<String>>
) {
    // Edit mode is left before onDismiss runs, so the sheet never closes while still holding a
    // selection.
    if (readIsEditing(isEditingState)) {
        exitEditMode(isEditingState, selectedIdsState)
    }
    onDismiss()
}

internal fun openConversation(
    focusManager: FocusManager,
    onOpenConversation: ((String, String, String, Long?) -> Unit)?,
    onDismiss: (() -> Unit)?,
    navController: NavHostController,
    conversationId: String,
    sourceType: String,
    chatType: String,
    anchorMessageId: Long? = null
) {
    // If either value is blank, nothing happens: focus is untouched and the sheet stays open.
    if (sourceType.isBlank() || conversationId.isBlank()) return
    focusManager.clearFocus(force = false)
    // When a callback is given, it takes precedence and navController is not used, but the sheet
    // is still dismissed afterwards.
    if (onOpenConversation != null) {
        onOpenConversation(conversationId, sourceType, chatType, anchorMessageId)
        onDismiss?.invoke()
        return
    }
    // Only a positive id adds the parameter. For example, 42 yields "&anchorMessageId=42", while
    // null, 0 or a negative id add nothing to the route.
    val anchor = anchorMessageId?.takeIf { it > 0L }?.let { "&anchorMessageId=${it}" }.orEmpty()
    // Each value is Uri-encoded so that characters such as & or = inside an id cannot split the
    // query. autoStart and resume are always fixed at 0 and 1.
    navController.navigate(
        "intelligentAssistant?autoStart=0&sessionId=${Uri.encode(conversationId)}&chatType=${Uri.encode(chatType)}&sourceType=${Uri.encode(sourceType)}&resume=1$anchor"
    )
    onDismiss?.invoke()
}

private suspend fun prefetchConversationDetails(
    context: Context,
    accessToken: String,
    items: List<AiConversationHistoryItemResp>
) {
    // Passes all of its arguments unchanged to AiHistoryPrefetch. Because it is suspend, it must
    // be called from a coroutine.
    AiHistoryPrefetch.prefetchConversationDetails(context, accessToken, items)
}
