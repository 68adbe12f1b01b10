/*
 * Carries the id of the conversation whose detail is being asked for.
 */
package com.example.dymestyandroid.api

data class ElevenConversationDetailReq(
    val conversationId: String
)
