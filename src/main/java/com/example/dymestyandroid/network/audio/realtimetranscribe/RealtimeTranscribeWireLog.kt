/*
 * Sends realtime transcribe debug messages to Timber under one tag, does nothing while the
 * volatile enabled flag is off, and splits long bodies into numbered pieces.
 */
package com.example.dymestyandroid.network.audio.realtimetranscribe

import timber.log.Timber

/**
 * Debug logging for the realtime transcribe WebSocket / PCM traffic.
 */
object RealtimeTranscribeWireLog {
    const val TAG = "RealtimeTranscribeWire"

    /** 日志开关 */
    @Volatile
    var enabled: Boolean = true

    private const val CHUNK_CHARS = 3500

    fun d(msg: String) {
        if (!enabled) return
        Timber.tag(TAG).d(msg)
    }

    fun w(msg: String) {
        if (!enabled) return
        Timber.tag(TAG).w(msg)
    }

    fun e(msg: String, tr: Throwable? = null) {
        if (!enabled) return
        // Passing msg as a %s argument keeps any percent signs in it from being read as format
        // specifiers.
        if (tr != null) Timber.tag(TAG).e(tr, "%s", msg)
        else Timber.tag(TAG).e(msg)
    }

    /** 过长时按 CHUNK_CHARS 分段输出 */
    fun chunked(headline: String, body: String) {
        if (!enabled) return
        if (body.length <= CHUNK_CHARS) {
            Timber.tag(TAG).d("$headline $body")
            return
        }
        // The piece count is ceiling division, so a 7001-char body gives (7001+3499)/3500 = 3
        // pieces, labelled [1/3] to [3/3].
        body.chunked(CHUNK_CHARS).forEachIndexed { i, chunk ->
            Timber.tag(TAG).d("$headline [${i + 1}/${(body.length + CHUNK_CHARS - 1) / CHUNK_CHARS}] $chunk")
        }
    }
}
