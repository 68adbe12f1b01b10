/*
 * Holds the recognition, source and target language strings, passed together as one value.
 */
package com.example.dymestyandroid.ui

internal data class SingleTranslateSendLanguages(
    val recognitionLang: String,
    val sourceLang: String,
    val targetLang: String,
)
