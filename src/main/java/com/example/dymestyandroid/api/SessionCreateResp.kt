/*
 * Holds a required sessionId and selected resources that default to null.
 */
package com.example.dymestyandroid.api

data class SessionCreateResp(
    val sessionId: String,
    val selectedResources: List<AiChatSelectedResourceResp>? = null,
)
