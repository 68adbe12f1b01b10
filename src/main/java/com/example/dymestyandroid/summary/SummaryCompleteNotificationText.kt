/*
 * Chooses the title and body for the summary-ready notification from the language part of a locale
 * tag. Eight languages use built-in strings, and any other language uses string resources.
 */
package com.example.dymestyandroid.summary

import android.content.Context
import com.example.dymestyandroid.R
import com.example.dymestyandroid.locale.appClientLocaleTag
import com.example.dymestyandroid.locale.LocaleManager

/** Title and body of the summary-ready notification. */
data class SummaryCompleteNotificationText(
    val title: String,
    val body: String,
)

/** 按首语言选择内置文案；未覆盖的语言回落到本地化资源。 */
fun resolveSummaryCompleteNotificationText(
    context: Context,
    clientLocale: String? = null
): SummaryCompleteNotificationText {
    /**
     * A null or blank clientLocale falls back to the app's client locale tag.
     */
    val tag = clientLocale?.trim()?.takeIf { it.isNotEmpty() } ?: appClientLocaleTag(context)
    /**
     * Keeps only the language part by cutting at a hyphen or underscore and lowercasing, so
     * "zh-Hans-CN" gives "zh" and "pt_BR" gives "pt".
     */
    val lang = tag.substringBefore('-').substringBefore('_').lowercase()
    val pair = when (lang) {
        "zh" -> "总结已完成" to "点击查看。"
        "ja" -> "要約の準備ができました" to "タップして表示。"
        "en" -> "Summary Ready" to "Tap to view."
        "es" -> "Resumen listo" to "Toca para ver."
        "fr" -> "Résumé prêt" to "Appuyez pour voir."
        "de" -> "Zusammenfassung bereit" to "Zum Anzeigen tippen."
        "it" -> "Riepilogo pronto" to "Tocca per visualizzare."
        "pt" -> "Resumo pronto" to "Toque para ver."
        else -> null
    }
    if (pair != null) {
        return SummaryCompleteNotificationText(title = pair.first, body = pair.second)
    }
    /**
     * For other languages, both strings are read through the context returned by
     * LocaleManager.wrapContext.
     */
    val ctx = LocaleManager.wrapContext(context)
    return SummaryCompleteNotificationText(
        title = ctx.getString(R.string.summary_complete_title),
        body = ctx.getString(R.string.summary_complete)
    )
}
