/*
 * Classifies server status strings after trimming and lowercasing them, and blocks generation
 * locally when a recording is too short.
 */
package com.example.dymestyandroid.api

object RecordingTopicDirectoryStatus {
    const val PENDING = "pending"
    const val RUNNING = "running"
    const val DONE = "done"
    const val FAILED = "failed"
    const val RETRY_WAIT = "retry_wait"
    const val UNAVAILABLE = "unavailable"
    const val UNKNOWN = "unknown"
    const val NOT_READY = "not_ready"
    /** 详情：无主题目录快照 */
    const val NOT_GENERATED = "not_generated"

    /**
     * Ten minutes, which is 600,000 ms.
     */
    const val MIN_DURATION_MS = 10 * 60 * 1000L

    /**
     * Null becomes empty, and " RUNNING " becomes "running".
     */
    fun normalize(raw: String?): String = raw?.trim()?.lowercase().orEmpty()

    fun isInProgress(status: String?): Boolean =
        when (normalize(status)) {
            // retry_wait counts as in progress, so polling keeps going through server retries.
            PENDING, RUNNING, RETRY_WAIT -> true
            else -> false
        }

    /** ensure / detail 返回状态后是否应继续轮询 detail */
    fun shouldContinuePolling(status: String?): Boolean = isInProgress(status)

    fun isTerminal(status: String?): Boolean =
        when (normalize(status)) {
            // not_ready and empty are in neither set, so they are not terminal, yet they still
            // stop polling.
            DONE, FAILED, UNAVAILABLE, UNKNOWN, NOT_GENERATED -> true
            else -> false
        }

    /**
     * Null, zero and negative values are blocked. For example, 599,999 ms is blocked and 600,000
     * ms is allowed.
     */
    fun isLocalDurationBlocked(durationMs: Long?): Boolean =
        durationMs == null || durationMs <= 0 || durationMs < MIN_DURATION_MS
}
