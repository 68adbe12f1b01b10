/*
 * Builds user-guide list and detail URLs on the configured API origin, each with a normalized
 * language and the Android platform. It also tests whether a URL's path lies under /user-guide.
 * Both builders share normalizeLang, and isUserGuideUrl reduces a URL to a lowercased path through
 * pathOf.
 */
package com.example.dymestyandroid.support

import com.example.dymestyandroid.config.ApiConfig
import java.util.Locale

object UserGuideUrls {
    const val PLATFORM_ANDROID = "ANDROID"

    val ORIGIN: String get() = ApiConfig.BASE_URL
    const val LIST_PATH = "/user-guide/index-n.html"
    const val DETAIL_PATH = "/user-guide/detail.html"

    private val supportedLangs = setOf("en", "de", "it", "fr", "es", "pt", "ja")

    fun normalizeLang(raw: String?): String {
        if (raw.isNullOrBlank()) return "en"
        // Reduces a tag to its primary subtag, so "pt_BR" becomes "pt-BR" and then "pt". Any
        // result outside supportedLangs falls back to "en", and so does a null or blank input.
        val base = raw.trim().replace('_', '-').substringBefore('-').lowercase(Locale.US)
        return if (supportedLangs.contains(base)) base else "en"
    }

    fun listUrl(lang: String?, categoryId: String? = null): String {
        val nav = normalizeLang(lang)
        val sb = StringBuilder("$ORIGIN$LIST_PATH?lang=$nav&platform=$PLATFORM_ANDROID")
        // The category is trimmed and appended as it stands, only when something is left after
        // trimming.
        val cat = categoryId?.trim().orEmpty()
        if (cat.isNotEmpty()) {
            sb.append("&categoryId=").append(cat)
        }
        return sb.toString()
    }

    fun detailUrl(id: String, lang: String?): String {
        val nav = normalizeLang(lang)
        val guideId = id.trim()
        return "$ORIGIN$DETAIL_PATH?id=$guideId&lang=$nav&platform=$PLATFORM_ANDROID"
    }

    fun isUserGuideUrl(url: String?): Boolean {
        val p = pathOf(url) ?: return false
        // Matching the exact path or a path segment boundary keeps "/user-guidebook" from
        // counting.
        return p == "/user-guide" || p.startsWith("/user-guide/")
    }

    private fun pathOf(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val noFrag = url.substringBefore('#')
        val noQuery = noFrag.substringBefore('?')
        val afterScheme = if (noQuery.contains("://")) {
            noQuery.substringAfter("://")
        } else {
            noQuery
        }
        val slash = afterScheme.indexOf('/')
        val path = if (slash < 0) "/" else afterScheme.substring(slash)
        val lower = path.lowercase(Locale.US)
        val normalized = lower.ifBlank { "/" }
        // Strip a single trailing slash, but keep the root path.
        return if (normalized.length > 1 && normalized.endsWith("/")) {
            normalized.dropLast(1)
        } else {
            normalized
        }
    }
}
