/*
 * Private file-local pair of a recognized input language and an output target language.
 */
package com.example.dymestyandroid.ui

private data class WsTranslationLanguages(
    val recognizedInputLang: String = "",
    val outputTargetLang: String = "",
)
