package com.example.dymestyandroid.logging

import kotlin.Pair
import timber.log.Timber

/**
 * Traceable id logs, one line per event: `op=<op> domain=<domain> k=v ...`.
 *
 * Ops:
 *  - CREATE
 *  - USE
 *  - REQ
 *  - RESP
 *  - CORRELATE
 *
 * Null values are written as `null`.
 */
object IdTrace {
    /**
     * Tag shared by every line, so all id events can be filtered together in logcat.
     */
    private const val TAG = "IdTrace"

    fun log(domain: String, op: String, vararg pairs: Pair<String, Any?>) {
        val sb = StringBuilder()
        sb.append("op=").append(op).append(" domain=").append(domain)
        for ((k, v) in pairs) {
            // Values go in through toString() without quoting or escaping; a null value prints as
            // the literal null.
            sb.append(' ').append(k).append('=').append(v ?: "null")
        }
        // The line is passed as a "%s" argument so a '%' inside a key or value is not read as a
        // format specifier.
        timber.log.Timber.tag(TAG).i("%s", sb.toString())
    }

    fun create(domain: String, vararg pairs: Pair<String, Any?>) = log(domain, "CREATE", *pairs)
    fun use(domain: String, vararg pairs: Pair<String, Any?>) = log(domain, "USE", *pairs)
    fun req(domain: String, vararg pairs: Pair<String, Any?>) = log(domain, "REQ", *pairs)
    fun resp(domain: String, vararg pairs: Pair<String, Any?>) = log(domain, "RESP", *pairs)
    fun correlate(domain: String, vararg pairs: Pair<String, Any?>) = log(domain, "CORRELATE", *pairs)
}
