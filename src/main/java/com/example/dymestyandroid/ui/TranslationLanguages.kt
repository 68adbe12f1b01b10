/*
 * Language codes of live and face-to-face translation and their labels. The codes are the
 * recognition codes the streaming socket takes ("auto" lets the server detect the language);
 * labels come from java.util.Locale, Chinese variants by their script and region.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.storage.LanguagePrefs
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One entry of the language selection list. */
data class Language(val code: String, val name: String)

/** Codes offered by the language menus and the selection screen, "auto" first. */
val translationLanguageCodes: List<String> = listOf(
    "auto",
    "en-US",
    "cmn-Hans-CN",
    "cmn-Hant-TW",
    "yue-Hant-HK",
    "ja-JP",
    "ko-KR",
    "fr-FR",
    "de-DE",
    "es-ES",
    "it-IT",
    "pt-BR",
    "ru-RU",
    "ar-XA",
    "hi-IN",
    "th-TH",
    "vi-VN",
    "id-ID",
    "ms-MY",
    "tr-TR",
    "nl-NL",
    "pl-PL",
    "sv-SE",
    "uk-UA",
)

/** Maps the aliases the app stores (zh, zh-CN, zh-TW, zh-HK, ar ...) to the code used on the wire. */
fun canonicalTranslationLang(code: String): String {
    val raw = code.trim()
    return when (raw.lowercase(Locale.ROOT)) {
        "", "auto" -> "auto"
        "zh", "zh-cn", "cmn-cn", "cmn-hans-cn" -> "cmn-Hans-CN"
        "zh-tw", "cmn-tw", "cmn-hant-tw" -> "cmn-Hant-TW"
        "zh-hk", "cmn-hans-hk", "yue-hant-hk" -> "yue-Hant-HK"
        "ar", "ar-sa", "ar-001", "ar-xa" -> "ar-XA"
        else -> translationLanguageCodes.firstOrNull { it.equals(raw, ignoreCase = true) } ?: raw
    }
}

fun isSameTranslationLanguageCode(a: String, b: String): Boolean =
    canonicalTranslationLang(a) == canonicalTranslationLang(b)

private fun translationLocale(code: String): Locale = when (canonicalTranslationLang(code)) {
    "cmn-Hans-CN" -> Locale.SIMPLIFIED_CHINESE
    "cmn-Hant-TW" -> Locale.TRADITIONAL_CHINESE
    "yue-Hant-HK" -> Locale.forLanguageTag("zh-Hant-HK")
    "ar-XA" -> Locale.forLanguageTag("ar")
    else -> Locale.forLanguageTag(canonicalTranslationLang(code))
}

/** English name of a code, independent of the app language (the list is sorted by it). */
fun translationLanguageStaticDisplayName(code: String): String {
    if (canonicalTranslationLang(code) == "auto") return "Auto"
    return translationLocale(code).getDisplayName(Locale.ENGLISH)
}

/** Name of a code in the app language; "auto" is the detect-automatically label. */
fun localizedTranslationLanguageLabel(context: Context, code: String): String {
    if (canonicalTranslationLang(code) == "auto") return context.getString(R.string.translation_language_auto)
    val appLocale = context.resources.configuration.locales.get(0) ?: Locale.getDefault()
    return translationLocale(code).getDisplayName(appLocale)
}

/** Short label: the language name without the region in parentheses. */
fun compactLocalizedTranslationLanguageLabel(context: Context, code: String): String =
    localizedTranslationLanguageLabel(context, code).substringBefore(" (").trim()

/** Label of a menu item. */
fun translationLangLabel(context: Context, code: String): String =
    localizedTranslationLanguageLabel(context, code)

/** "Source → Target" in the app language, for history rows. */
fun localizedTranslationLanguagePairLine(context: Context, sourceLang: String?, targetLang: String?): String {
    val src = sourceLang?.takeIf { it.isNotBlank() }?.let { compactLocalizedTranslationLanguageLabel(context, it) }.orEmpty()
    val tgt = targetLang?.takeIf { it.isNotBlank() }?.let { compactLocalizedTranslationLanguageLabel(context, it) }.orEmpty()
    return when {
        src.isEmpty() -> tgt
        tgt.isEmpty() -> src
        else -> "$src → $tgt"
    }
}

/** Collapses the whitespace of a pair line and keeps it to one line. */
fun compactTranslationLanguagePairLine(line: String): String =
    line.replace(Regex("\\s+"), " ").trim()

/**
 * Click of a row on the language selection screen: stores the code for the side being edited
 * ("from" = source, "to" = target) and goes back to the translation screen, which reads it.
 */
fun languageClickAction(
    navController: NavHostController,
    side: String,
    lang: Language,
    context: Context,
    scope: CoroutineScope,
): () -> Unit = {
    val code = canonicalTranslationLang(lang.code)
    // The target cannot be "auto".
    // The screen reads the stored pair again when it comes back into composition.
    // The face-to-face screen edits its own pair ("dual_self" / "dual_opp"), which is never "auto".
    if (!(side != "from" && code == "auto")) {
        when (side) {
            "to" -> LanguagePrefs.saveTranslationToLanguage(context, code)
            "dual_self" -> LanguagePrefs.saveDualFromLanguage(context, code)
            "dual_opp" -> LanguagePrefs.saveDualToLanguage(context, code)
            else -> LanguagePrefs.saveTranslationFromLanguage(context, code)
        }
    }
    scope.launch(Dispatchers.Main.immediate) { navController.popBackStack() }
}
