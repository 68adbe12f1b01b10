/*
 * Holds one conversation summary record in which every field is nullable and defaults to null, so
 * a payload that omits any field still builds an instance.
 */
package com.example.dymestyandroid.api

data class ElevenConversationSummary(
    val id: Long? = null,
    val conversationId: String? = null,
    val agentId: String? = null,
    val agentName: String? = null,
    val status: String? = null,
    val startTimeUnixSecs: Long? = null,
    val callDurationSecs: Int? = null,
    val messageCount: Int? = null,
    val callSuccessful: String? = null,
    val transcriptSummary: String? = null,
    val callSummaryTitle: String? = null,
    val mainLanguage: String? = null,
    val terminationReason: String? = null,
    val detailSynced: Boolean? = null,
    val createTime: String? = null,
    val endTime: String? = null
)
