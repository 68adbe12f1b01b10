/*
 * Wraps Timber logging for voice RTC code under fixed tags. Only d is gated by the volatile
 * verbose flag; i, w, e and key always log. preview flattens text for log lines, and eventLine
 * builds compact event strings that leave out absent fields.
 */
package com.example.dymestyandroid.ai.realtime

import timber.log.Timber

object VoiceRtcDiag {
    const val TAG = "VoiceRtc"
    const val TAG_ACTION = "VoiceClientAction"
    const val TAG_HISTORY = "AiHistoryRepo"
    const val TAG_HISTORY_UI = "ConversationHistory"
    @Volatile
    var verbose: Boolean = false

    private const val PREVIEW_DEFAULT = 120
    private const val PREVIEW_VERBOSE = 800

    /**
     * The default max is evaluated on each call, so changing verbose takes effect at once. For
     * example, 200 characters with verbose off give the first 120 followed by "…(len=200)".
     */
    fun preview(text: String?, max: Int = if (verbose) PREVIEW_VERBOSE else PREVIEW_DEFAULT): String {
        if (text == null) return "<null>"
        val flat = text.replace('\n', ' ').replace('\r', ' ')
        return if (flat.length <= max) flat else flat.take(max) + "…(len=${flat.length})"
    }

    /** Key business lifecycle — always logged (not gated by [verbose]). */
    fun key(tag: String, msg: String) {
        Timber.tag(tag).i("★KEY $msg")
    }

    fun d(tag: String, msg: String) {
        if (verbose) Timber.tag(tag).d(msg)
    }

    fun i(tag: String, msg: String) {
        Timber.tag(tag).i(msg)
    }

    fun w(tag: String, msg: String) {
        Timber.tag(tag).w(msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        // Passing msg as a %s argument stops any % inside it from being read as a format
        // specifier.
        if (tr != null) Timber.tag(tag).e(tr, "%s", msg) else Timber.tag(tag).e(msg)
    }

    fun eventLine(
        type: String,
        sessionId: String? = null,
        generation: Long? = null,
        eventSeq: Long? = null,
        epoch: Int? = null,
        extra: String = ""
    ): String {
        return buildString {
            append("event type=")
            append(type)
            if (!sessionId.isNullOrBlank()) append(" sid=").append(sessionId)
            if (generation != null) append(" gen=").append(generation)
            if (eventSeq != null) append(" seq=").append(eventSeq)
            // Negative epochs are left out, the same as null ones.
            if (epoch != null && epoch >= 0) append(" epoch=").append(epoch)
            if (extra.isNotBlank()) append(' ').append(extra)
        }
    }
}
