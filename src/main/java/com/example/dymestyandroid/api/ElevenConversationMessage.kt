/*
 * Holds one message of a conversation; every field is nullable and defaults to null.
 */
package com.example.dymestyandroid.api

data class ElevenConversationMessage(
    val role: String? = null,
    val message: String? = null,
    val timeInCallSecs: Int? = null,
    val sortOrder: Int? = null
)
