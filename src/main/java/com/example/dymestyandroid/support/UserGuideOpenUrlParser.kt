/*
 * Reads "url" and "type" out of JSON text with a regex, then resolves them into an open action. It
 * ignores empty, over-long or script-scheme URLs and unknown types.
 */
package com.example.dymestyandroid.support

import java.util.Locale

object UserGuideOpenUrlParser {

    const val TYPE_APP_WEBVIEW = "app-webview"
    const val TYPE_SYSTEM_WEBVIEW = "system-webview"
    const val MAX_URL_LENGTH = 1024
    private val BLOCKED_SCHEMES = setOf("javascript", "data", "vbscript")

    fun parse(json: String?): UserGuideOpenAction {
        if (json.isNullOrBlank()) return UserGuideOpenAction.Ignore
        val url = readJsonString(json, "url")
        val type = readJsonString(json, "type")
        return resolve(url, type)
    }

    fun resolve(url: String?, type: String?): UserGuideOpenAction {
        val trimmedUrl = url?.trim().orEmpty()
        // Length is checked after trimming, so 1024 characters pass and 1025 are ignored.
        if (trimmedUrl.isEmpty() || trimmedUrl.length > MAX_URL_LENGTH) {
            return UserGuideOpenAction.Ignore
        }
        if (isBlockedScheme(trimmedUrl)) {
            return UserGuideOpenAction.Ignore
        }
        // The type must equal a constant exactly; any other type, or null, is ignored.
        return when (type) {
            TYPE_APP_WEBVIEW -> UserGuideOpenAction.LoadInAppWebView(trimmedUrl)
            TYPE_SYSTEM_WEBVIEW -> UserGuideOpenAction.OpenSystemBrowser(trimmedUrl)
            else -> UserGuideOpenAction.Ignore
        }
    }

    private fun readJsonString(json: String, key: String): String? {
        // Finds the first quoted string value for the key and allows escaped characters in it.
        // Only \" and \\ are unescaped, and a value that is not a string gives null.
        val pattern = Regex(""""${Regex.escape(key)}"\s*:\s*"((?:\\.|[^"\\])*)"""")
        val match = pattern.find(json) ?: return null
        return match.groupValues.getOrNull(1)?.replace("\\\"", "\"")?.replace("\\\\", "\\")
    }

    private fun isBlockedScheme(url: String): Boolean {
        // Lowercasing makes the check ignore case, so "JavaScript:" is blocked too.
        val scheme = url.substringBefore(':', "").lowercase(Locale.US)
        return scheme in BLOCKED_SCHEMES
    }
}
