/*
 * Counts any non-null translation as resolved, even an empty one.
 */
package com.example.dymestyandroid.ui

private fun isTranslationResolved(translatedText: String?): Boolean {
    return translatedText != null
}
