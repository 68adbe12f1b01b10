/*
 * A false flag hides the floating AI chat overlay; true leaves it alone.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.service.FloatingAiChatOverlay

/** 不显示历史 AI 聊天 FAB 时隐藏悬浮窗。 */
internal suspend fun hideAiChatFabIfHidden(showHistoryAiChatFab: Boolean) {
    if (!showHistoryAiChatFab) {
        FloatingAiChatOverlay.hide()
    }
}
