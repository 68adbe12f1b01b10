/*
 * Rewrites log text so secret values become *** while the key names stay visible, using
 * case-insensitive patterns for URL query parameters, cookie headers, inline token= text and JSON
 * string fields. For raw secrets it gives only a length summary.
 */
package com.example.dymestyandroid.logging

import kotlin.text.Regex

/**
 * Redaction helpers for secrets in log output.
 */
object SensitiveLog {
    /**
     * "?a=1&token=abc&b=2" becomes "?a=1&token=***&b=2"; the value ends at the next &.
     */
    private val querySecretParams =
        Regex("""(?i)([?&])(token|access_token|refresh_token)=([^&]*)""")

    /**
     * \b skips names such as "mytoken="; the value ends at ';', so other cookies stay readable.
     */
    private val cookieTokenPair =
        Regex("""(?i)(\btoken=)[^;]+""")

    /**
     * Only quoted string values match, including escaped quotes: {"pwd":"a\"b"} becomes
     * {"pwd":"***"}; number or null values are left as they are.
     */
    private val jsonSecretFields =
        Regex("""(?i)("(?:password|passwd|pwd|token|access[_-]?token|refresh[_-]?token|authorization|secret|client_secret)"\s*:\s*)"(?:\\.|[^"\\])*"""")

    fun redactHttpUrlForLog(url: String): String =
        querySecretParams.replace(url) { m -> "${m.groupValues[1]}${m.groupValues[2]}=***" }

    fun redactCookieHeaderForLog(headerValue: String): String =
        cookieTokenPair.replace(headerValue) { m -> "${m.groupValues[1]}***" }

    /** Redact `token=<value>` inside arbitrary log lines. */
    fun redactInlineTokenEquals(line: String): String =
        Regex("""(?i)\btoken=[^\s;)]+""").replace(line, "token=***")

    /**
     * Both null and "" give "(empty)".
     */
    fun redactCredentialSummary(secret: String?): String =
        if (!secret.isNullOrEmpty()) "len=${secret.length} (redacted)" else "(empty)"

    /** JSON bodies that may embed password/token fields. */
    fun redactJsonBodyForLog(body: String?): String? {
        // Null or empty input is returned unchanged.
        if (body.isNullOrEmpty()) return body
        return jsonSecretFields.replace(body) { m -> "${m.groupValues[1]}\"***\"" }
    }
}
