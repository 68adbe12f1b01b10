/*
 * Holds one quick-prompt entry, pairing an icon and a text resource with the prompt kind.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

internal data class AssistantQuickPromptItem(
    @param:DrawableRes val iconRes: Int,
    @param:StringRes val textRes: Int,
    val kind: AssistantComposerPromptKind,
)
