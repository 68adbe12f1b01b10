/*
 * One-off UI events: a toast by string resource id, snackbar text, a location permission request,
 * calendar permission settings, and opening a recent session by conversation, source and chat
 * type.
 */
package com.example.dymestyandroid.ui.viewmodel

sealed class AssistantChatEffect {
    data class ToastRes(val resId: Int) : AssistantChatEffect()
    data class Snackbar(val message: String) : AssistantChatEffect()
    data object RequestLocationPermission : AssistantChatEffect()
    data object ShowCalendarPermissionSettings : AssistantChatEffect()
    data class OpenedRecentSession(
        val conversationId: String,
        val sourceType: String,
        val chatType: String,
    ) : AssistantChatEffect()
}
