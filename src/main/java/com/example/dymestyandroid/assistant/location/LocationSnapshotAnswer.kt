/*
 * Holds an answer's text, its language code and an assistant message id, each optional and null by
 * default.
 */
package com.example.dymestyandroid.assistant.location

data class LocationSnapshotAnswer(
    val content: String? = null,
    val contentLanguageCode: String? = null,
    val assistantMessageId: Long? = null
)
