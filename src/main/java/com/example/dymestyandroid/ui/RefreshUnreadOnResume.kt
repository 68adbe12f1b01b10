package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.api.ApiProvider
import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Delegates entirely to refreshHasUnread, which writes the result into hasUnread.
 */
internal suspend fun refreshUnreadOnResume(context: Context, hasUnread: MutableState<Boolean>) {
    refreshHasUnread(context, hasUnread)
}

/** Asks the server whether any message is unread; a failed call leaves the flag as it was. */
private suspend fun refreshHasUnread(context: Context, hasUnread: MutableState<Boolean>) {
    if (!TokenManager.hasToken()) {
        hasUnread.value = false
        return
    }
    val response = runCatching { ApiProvider.service.hasUnread().handle() }.getOrNull() ?: return
    if (response.code == 200) {
        hasUnread.value = response.data == true
    }
}
