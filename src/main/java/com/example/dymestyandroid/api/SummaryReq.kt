/*
 * Request body asking for a summary in a given language, optionally with a template id.
 */
package com.example.dymestyandroid.api

data class SummaryReq(
    val language: String,
    val templateId: Int? = null
)
