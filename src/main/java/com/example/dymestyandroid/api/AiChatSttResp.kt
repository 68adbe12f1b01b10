/*
 * Holds a text result and a speaker-labeled variant, each defaulting to null.
 */
package com.example.dymestyandroid.api

data class AiChatSttResp(
    val text: String? = null,
    val speakerLabeledText: String? = null
)
