/*
 * Holds one highlighted span as a start and end position, each nullable and defaulting to null.
 */
package com.example.dymestyandroid.api

data class AiConversationHistorySearchHighlightResp(
    val start: Int? = null,
    val end: Int? = null
)
