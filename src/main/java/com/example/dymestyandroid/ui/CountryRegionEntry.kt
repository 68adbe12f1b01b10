/*
 * Holds a country or region code with its name in seven languages; localizedName picks one by
 * language code case-insensitively, falling back to English.
 */
package com.example.dymestyandroid.ui

import java.util.Locale

data class CountryRegionEntry(
    val code: String,
    val en: String,
    val de: String,
    val es: String,
    val fr: String,
    val it: String,
    val ja: String,
    val pt: String
) {
    fun localizedName(language: String): String {
        return when (language.lowercase(Locale.US)) {
            "de" -> de
            "es" -> es
            "fr" -> fr
            "it" -> it
            "ja" -> ja
            "pt" -> pt
            else -> en
        }
    }
}
