/*
 * Asks for a page of conversations; the defaults request page 1 holding 20 entries.
 */
package com.example.dymestyandroid.api

data class ElevenConversationListReq(
    val pageNum: Int = 1,
    val pageSize: Int = 20,
    val status: String? = null,
    val agentId: String? = null
)
