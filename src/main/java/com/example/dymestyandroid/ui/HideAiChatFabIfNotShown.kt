/*
 * Only the false case does anything: passing true leaves the overlay as it is and never shows it.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.service.FloatingAiChatOverlay

/** Hides the floating AI chat overlay when the record AI chat FAB is not shown. */
fun hideAiChatFabIfNotShown(showRecordAiChatFab: Boolean) {
    if (!showRecordAiChatFab) {
        FloatingAiChatOverlay.hide()
    }
}
