/*
 * Holds the nullable transcript text and operation id for one response.
 */
package com.example.dymestyandroid.api

data class SttData(
    val text: String?,
    val operationId: String?
)
