/*
 * Formats a flow step as one op=STEP line, logged at info under the FlowTrace tag. Domain and step
 * come first, then sid and detail only when they are not blank, then each key=value pair in order,
 * with null values printed as null. phase records a from->to transition as a step named phase.
 */
package com.example.dymestyandroid.logging

import timber.log.Timber

object FlowTrace {
    private const val TAG = "FlowTrace"

    fun step(
        domain: String,
        step: String,
        sid: String? = null,
        detail: String? = null,
        vararg pairs: Pair<String, Any?>
    ) {
        val sb = StringBuilder()
        sb.append("op=STEP")
        sb.append(" domain=").append(domain)
        sb.append(" step=").append(step)
        if (!sid.isNullOrBlank()) {
            sb.append(" sid=").append(sid)
        }
        if (!detail.isNullOrBlank()) {
            sb.append(" detail=").append(detail)
        }
        pairs.forEach { (k, v) ->
            sb.append(' ').append(k).append('=').append(v ?: "null")
        }
        Timber.tag(TAG).i("%s", sb.toString())
    }

    fun phase(domain: String, from: String, to: String, sid: String? = null) {
        step(domain, "phase", sid = sid, detail = "$from->$to")
    }
}
