/*
 * Hides the floating AI chat overlay only when the record chat button flag is false.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.service.FloatingAiChatOverlay

internal suspend fun hideAiChatOverlay(
    showRecordAiChatFab: Boolean,
) {
    if (!showRecordAiChatFab) {
        FloatingAiChatOverlay.hide()
    }
}
