/*
 * Holds one conversation's summary together with its messages; either part may be null.
 */
package com.example.dymestyandroid.api

data class ElevenConversationDetailData(
    val conversation: ElevenConversationSummary? = null,
    val messages: List<ElevenConversationMessage>? = null
)
