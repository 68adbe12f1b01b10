/*
 * Pairs a drawable icon with a string resource to make one quick-prompt entry for the assistant
 * chat.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

internal data class AiChatQuickPromptItem(
    @param:DrawableRes val iconRes: Int,
    @param:StringRes val textRes: Int,
)
