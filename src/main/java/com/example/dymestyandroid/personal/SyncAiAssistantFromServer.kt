/*
 * Applies a server-parsed AI assistant config locally; the parse must be the Ok variant, or the
 * cast throws.
 */
package com.example.dymestyandroid.personal

import android.content.Context

object SyncAiAssistantFromServer {
    suspend fun onServerAhead(context: Context, parsed: PersonalConfigHelper.AiAssistantParse) {
        PersonalConfigHelper.applyAiAssistantToLocal(
            context,
            (parsed as PersonalConfigHelper.AiAssistantParse.Ok).config
        )
    }
}
