/*
 * Rewrites URL strings: one function extracts an http(s) link wrapped in the rennorio scheme, and
 * the others rebuild the query so the given parameters occur once, at the end. The query helpers
 * parse with Uri, clear the query, copy back every other parameter with all its values, then
 * append the new ones. Any exception returns the input URL unchanged.
 */
package com.example.dymestyandroid.utils

import android.net.Uri
import java.util.Locale

object UrlUtils {

    private const val QUESTIONNAIRE_SURVEY_MARKER = "support.vendor.example/questionnaire/questionnaire_survey.html"

    // Strips the "rennorio://" prefix from a wrapped questionnaire survey link, yielding the inner http(s) URL.
    fun unwrapRennorioQuestionnaireSurveyUrl(rawUrl: String): String? {
        // The marker may appear anywhere in the string and in any case; links without it give
        // null.
        if (!rawUrl.contains(QUESTIONNAIRE_SURVEY_MARKER, ignoreCase = true)) return null

        if (rawUrl.startsWith("rennorio://", ignoreCase = true)) {
            val candidate = rawUrl.substring("rennorio://".length)
            val cLower = candidate.lowercase()
            // The prefix is cut off, and the rest is returned only if it is an http or https URL.
            if (cLower.startsWith("http://") || cLower.startsWith("https://")) return candidate
        }

        return null
    }


    fun appendQueryParam(url: String, key: String, value: String): String {
        return runCatching {
            val u = Uri.parse(url)
            val b = u.buildUpon().clearQuery()
            for (name in u.queryParameterNames) {
                // Skipping key drops all of its existing values, so "?a=1&key=5&a=2" becomes
                // "?a=1&a=2&key=value".
                if (name == key) continue
                u.getQueryParameters(name).forEach { v -> b.appendQueryParameter(name, v) }
            }
            b.appendQueryParameter(key, value).build().toString()
        }.getOrElse { url }
    }


    fun appendUidToHttpUrl(url: String, uid: Long): String {
        // Non-positive ids and non-http(s) URLs are returned untouched.
        if (uid <= 0L) return url
        val l = url.lowercase()
        return if (l.startsWith("http://") || l.startsWith("https://")) appendQueryParam(url, "uid", uid.toString()) else url
    }


    fun appendUidAndLang(url: String, uid: Long, langCode: String): String {
        return runCatching {
            val u = Uri.parse(url)
            val b = u.buildUpon().clearQuery()
            for (name in u.queryParameterNames) {
                if (name == "uid" || name == "lang") continue
                u.getQueryParameters(name).forEach { v -> b.appendQueryParameter(name, v) }
            }
            b.appendQueryParameter("uid", uid.toString())
                .appendQueryParameter("lang", langCode)
                .build()
                .toString()
        }.getOrElse { url }
    }
}
