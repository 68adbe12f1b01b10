/*
 * Session, workflow, claim token and status are required; the idempotency key and outcome
 * reference default to null.
 */
package com.example.dymestyandroid.api

data class AiChatWorkflowAckReq(
    val sessionId: String,
    val workflowId: String,
    val claimToken: String,
    val idempotencyKey: String? = null,
    val status: String,
    val outcomeRef: String? = null
)
