/*
 * Workflow acknowledgement whose every field is nullable and defaults to null when omitted.
 */
package com.example.dymestyandroid.api

data class AiChatWorkflowAckResp(
    val applied: Boolean? = null,
    val mutationStatus: String? = null,
    val phase: String? = null,
    val version: Long? = null
)
