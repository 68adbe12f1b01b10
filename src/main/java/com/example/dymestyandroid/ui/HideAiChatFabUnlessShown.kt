/*
 * Only the hide path exists, and a shown FAB is left untouched.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.service.FloatingAiChatOverlay

/**
 * Hides the floating AI chat overlay when the history screen does not show its FAB.
 */
fun hideAiChatFabUnlessShown(showHistoryAiChatFab: Boolean) {
    if (!showHistoryAiChatFab) {
        FloatingAiChatOverlay.hide()
    }
}
