/*
 * Immutable record of a text result with its identifiers and filename.
 */
package com.example.dymestyandroid.api

data class ReRecognizeResult(
    val id: Long,
    val uid: Long,
    val filename: String,
    val operationId: String,
    val text: String
)
