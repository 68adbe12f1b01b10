package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Delegates entirely to refreshHasUnread, which writes the result into hasUnread.
 */
internal suspend fun refreshUnreadOnResume(context: Context, hasUnread: MutableState<Boolean>) {
    refreshHasUnread(context, hasUnread)
}
