/*
 * Keeps events in sequence order, holding early arrivals in a sorted buffer until every earlier
 * sequence has been applied. Callers apply what offer returns and then call advanceTo once per
 * sequence. A buffered sequence sitting beyond a gap means a replay is needed.
 */
package com.example.dymestyandroid.network.audio.session

import java.util.TreeMap
import kotlin.ranges.coerceAtLeast

class TranslationEventCursor {
    private var lastApplied: Long = 0
    private val pending = TreeMap<Long, String>()
    private var replayRequestedAfter: Long? = null

    @Synchronized
    fun lastAppliedEventSeq(): Long = lastApplied

    @Synchronized
    fun offer(eventSeq: Long, raw: String): List<String> {
        // Stale or non-positive sequences yield nothing.
        if (eventSeq <= lastApplied || eventSeq <= 0L) return emptyList()
        pending.putIfAbsent(eventSeq, raw)
        val ready = mutableListOf<String>()
        // Nothing is consumed here: with lastApplied 3 and 5 buffered, offering 4 returns the
        // payloads for 4 and 5, which stay buffered until advanceTo.
        var next = lastApplied + 1
        while (true) {
            val rawReady = pending[next] ?: break
            ready += rawReady
            next++
        }
        return ready
    }

    @Synchronized
    fun nextPending(): Pair<Long, String>? {
        val seq = lastApplied + 1
        val raw = pending[seq] ?: return null
        return seq to raw
    }

    @Synchronized
    fun needsReplay(): Boolean {
        var cursor = lastApplied + 1
        while (pending.containsKey(cursor)) {
            cursor++
        }
        // With lastApplied 3, a buffer of {5} needs a replay, while {4, 5} does not.
        return pending.isNotEmpty() && pending.lastKey() >= cursor
    }

    @Synchronized
    fun replayAfterEventSeq(): Long = lastApplied

    @Synchronized
    fun markReplayRequested() {
        replayRequestedAfter = lastApplied
    }

    @Synchronized
    fun clearReplayRequest() {
        replayRequestedAfter = null
    }

    @Synchronized
    fun hasPendingReplayRequest(): Boolean = replayRequestedAfter != null

    @Synchronized
    fun advanceTo(appliedSeq: Long) {
        if (appliedSeq <= lastApplied) return
        // Throws IllegalStateException unless appliedSeq is exactly the next sequence and is
        // buffered.
        check(appliedSeq == lastApplied + 1 && pending.containsKey(appliedSeq)) {
            "event_application_gap"
        }
        pending.remove(appliedSeq)
        lastApplied = appliedSeq
    }

    @Synchronized
    fun reset(toSeq: Long = 0L) {
        lastApplied = toSeq.coerceAtLeast(0L)
        pending.clear()
        replayRequestedAfter = null
    }
}
