/*
 * Pairs a transcript text that cannot be null with an optional operation id.
 */
package com.example.dymestyandroid.api

data class SttResult(
    val text: String,
    val operationId: String?
)
