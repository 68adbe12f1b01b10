/*
 * Returns a string resource in the saved recording language instead of the UI language, by mapping
 * the saved code's prefix to an app language and reading the resource through a context wrapped
 * for it.
 */
package com.example.dymestyandroid.locale

import android.content.Context
import androidx.annotation.StringRes
import com.example.dymestyandroid.storage.LanguagePrefs

/**
 * App UI string for the language used in voice filtering / STT, not necessarily [LocaleManager.getCurrentLanguage].
 */
fun stringForSttLanguage(context: Context, @StringRes id: Int): String {
    val saved = LanguagePrefs.getSavedRecordingLanguage(context)

    // Проверяем по сохраненному коду языка
    val lang = when {
        // Prefixes are matched ignoring case, so "de-DE" and "DE" both pick German.
        saved.startsWith("de", true) -> LocaleManager.AppLanguage.DE
        saved.startsWith("it", true) -> LocaleManager.AppLanguage.IT
        saved.startsWith("fr", true) -> LocaleManager.AppLanguage.FR
        saved.startsWith("es", true) -> LocaleManager.AppLanguage.ES
        saved.startsWith("pt", true) -> LocaleManager.AppLanguage.PT
        saved.startsWith("ja", true) -> LocaleManager.AppLanguage.JA
        // Codes with none of these prefixes fall back to the current UI language.
        saved.startsWith("en", true) -> LocaleManager.AppLanguage.EN
        else -> LocaleManager.getCurrentLanguage(context)
    }
    return LocaleManager.wrapContext(context.applicationContext, lang).getString(id)
}
