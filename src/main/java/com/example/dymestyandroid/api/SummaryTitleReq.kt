/*
 * Pairs source text with its language in one request payload.
 */
package com.example.dymestyandroid.api

data class SummaryTitleReq(
    val text: String,
    val language: String
)
