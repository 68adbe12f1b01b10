/*
 * Binds one history search hit to its click callback, giving a no-argument action that passes that
 * hit on.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp

internal class AiHistoryHitClick(
    private val onHitClick: (AiConversationHistorySearchHitResp) -> Unit,
    private val hit: AiConversationHistorySearchHitResp,
) : () -> Unit {
    override fun invoke() = onHitClick(hit)
}
