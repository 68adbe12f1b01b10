/*
 * Holds a summary result as a nullable data string.
 */
package com.example.dymestyandroid.api

data class TranslationSummaryBack(
    val data: String? = null
)
