/*
 * Body for regenerating a streamed chat reply in a session; the optional ids and location fields
 * default to null, so callers can leave them out.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class RestartStreamChatReq(
    val sessionId: String,
    val chatType: String,
    @SerializedName("assistantMessageId")
    val assistantMessageId: Long,
    @SerializedName("currentUserMessageId")
    val currentUserMessageId: Long? = null,
    val id: Long? = null,
    val clientLocationVersion: Int? = null,
    val locationContextId: String? = null
)
