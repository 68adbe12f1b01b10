/*
 * Logs through Timber how far each text-to-speech segment has been spoken. A caller registers text
 * with registerPending to get an id, calls markPlaying, reports progress through
 * updateMediaProgress (estimated from playback position) or updateRangeProgress (from a spoken
 * range), and ends with markDone or markSkipped. All state lives in this singleton's fields and is
 * shared by every caller; reset clears it and restarts ids at 1. Spoken progress only moves
 * forward, and each newly reached character is stamped with milliseconds since play start, then
 * summarised when the segment finishes.
 */
package com.example.dymestyandroid.utils

import android.os.SystemClock
import timber.log.Timber

object TtsSpokenProgressLogger {
    private const val TAG = "TtsSpoken"

    private var nextId = 1
    /**
     * Insertion order is kept, so queue snapshots list ids in registration order.
     */
    private val segments = LinkedHashMap<Int, Segment>()
    private var playingSegmentId: Int? = null
    private var lastQueueLogElapsed = 0L
    /**
     * -1 never equals a real count, so the next progress log is not suppressed.
     */
    private var lastLoggedSpokenCount = -1

    /**
     * Entry i of charReadAtMs is the elapsed time from playStartElapsed at which character i was
     * counted as spoken.
     */
    private data class Segment(
        val id: Int,
        val text: String,
        var status: SegmentStatus = SegmentStatus.PENDING,
        var spokenCharCount: Int = 0,
        val charReadAtMs: MutableList<Long> = mutableListOf(),
        var playStartElapsed: Long = 0L,
        var playEndElapsed: Long = 0L
    )

    enum class SegmentStatus { PENDING, PLAYING, DONE, SKIPPED }

    fun reset() {
        segments.clear()
        nextId = 1
        playingSegmentId = null
        lastLoggedSpokenCount = -1
        lastQueueLogElapsed = 0L
        Timber.tag(TAG).d("reset")
    }

    fun registerPending(text: String): Int {
        val trimmed = text.trim()
        // Blank text is not stored and returns -1; later calls with -1 find no segment and do
        // nothing.
        if (trimmed.isEmpty()) return -1
        val id = nextId++
        segments[id] = Segment(id = id, text = trimmed)
        Timber.tag(TAG).d("enqueue id=$id len=${trimmed.length} text=$trimmed")
        logQueueSnapshot(force = true)
        return id
    }

    fun markPlaying(segmentId: Int) {
        val segment = segments[segmentId] ?: return
        playingSegmentId = segmentId
        segment.status = SegmentStatus.PLAYING
        segment.playStartElapsed = SystemClock.elapsedRealtime()
        // Restarting a segment clears its progress so a replay logs every character again.
        segment.spokenCharCount = 0
        segment.charReadAtMs.clear()
        lastLoggedSpokenCount = -1
        Timber.tag(TAG).d("play_start id=$segmentId text=${segment.text}")
        logReadState(segment, force = true)
        logQueueSnapshot(force = true)
    }

    fun updateMediaProgress(segmentId: Int, positionMs: Int, durationMs: Int) {
        val segment = segments[segmentId] ?: return
        // A non-positive duration is ignored to avoid dividing by zero. Example: 10 characters at
        // 450 of 1000 ms gives ratio 0.45 and 4 characters.
        if (segment.status != SegmentStatus.PLAYING || durationMs <= 0) return
        val ratio = (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
        val targetCount = (segment.text.length * ratio).toInt().coerceIn(0, segment.text.length)
        applySpokenCharCount(segment, targetCount, estimated = true)
    }

    fun updateRangeProgress(segmentId: Int, start: Int, end: Int) {
        val segment = segments[segmentId] ?: return
        if (segment.status != SegmentStatus.PLAYING) return
        // Only the range end is used, clamped to the text length; the start is ignored.
        val targetCount = end.coerceIn(0, segment.text.length)
        applySpokenCharCount(segment, targetCount, estimated = false)
    }

    fun markDone(segmentId: Int) {
        val segment = segments[segmentId] ?: return
        segment.status = SegmentStatus.DONE
        segment.playEndElapsed = SystemClock.elapsedRealtime()
        // The status is already DONE here, but applySpokenCharCount does not check it, so any
        // remaining characters are stamped with the finish time.
        applySpokenCharCount(segment, segment.text.length, estimated = false)
        playingSegmentId = null
        lastLoggedSpokenCount = -1
        Timber.tag(TAG).d("play_done id=$segmentId durationMs=${segment.playEndElapsed - segment.playStartElapsed}")
        logCharTimingSummary(segment)
        logQueueSnapshot(force = true)
    }

    fun markSkipped(segmentId: Int, reason: String) {
        val segment = segments[segmentId] ?: return
        segment.status = SegmentStatus.SKIPPED
        segment.playEndElapsed = SystemClock.elapsedRealtime()
        // The playing id is cleared only if this segment is the one playing, so skipping a pending
        // segment leaves it unchanged.
        if (playingSegmentId == segmentId) {
            playingSegmentId = null
        }
        Timber.tag(TAG).w("skipped id=$segmentId reason=$reason text=${segment.text}")
        logQueueSnapshot(force = true)
    }

    private fun applySpokenCharCount(segment: Segment, newCount: Int, estimated: Boolean) {
        // Counts equal to or below the current one are dropped, so progress never goes backwards.
        if (newCount <= segment.spokenCharCount) return
        val now = SystemClock.elapsedRealtime()
        val startMs = segment.playStartElapsed
        // Every character covered by one update gets the same timestamp; jumping from 2 to 5
        // records three identical entries.
        for (index in segment.spokenCharCount until newCount) {
            val elapsed = (now - startMs).coerceAtLeast(0L)
            segment.charReadAtMs.add(elapsed)
            val ch = segment.text.getOrNull(index)?.toString() ?: "?"
            Timber.tag(TAG).d(
                "char_read id=${segment.id} idx=$index char=$ch " +
                    "t=${elapsed}ms ${if (estimated) "(est)" else "(range)"}"
            )
        }
        segment.spokenCharCount = newCount
        logReadState(segment, force = false)
    }

    private fun logReadState(segment: Segment, force: Boolean) {
        // Unforced calls log only when the count has changed since the last progress line.
        if (!force && segment.spokenCharCount == lastLoggedSpokenCount) return
        lastLoggedSpokenCount = segment.spokenCharCount
        val read = segment.text.substring(0, segment.spokenCharCount)
        val unread = segment.text.substring(segment.spokenCharCount)
        Timber.tag(TAG).d(
            "progress id=${segment.id} ${segment.spokenCharCount}/${segment.text.length} " +
                "read=「$read」 unread=「$unread」"
        )
    }

    private fun logCharTimingSummary(segment: Segment) {
        if (segment.charReadAtMs.isEmpty()) return
        val summary = buildString {
            segment.text.forEachIndexed { i, ch ->
                if (i > 0) append(' ')
                val t = segment.charReadAtMs.getOrNull(i)
                // Characters with no recorded time are printed with a question mark.
                if (t != null) append("$ch@${t}ms") else append("$ch@?")
            }
        }
        Timber.tag(TAG).d("char_timings id=${segment.id} $summary")
    }

    private fun logQueueSnapshot(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Unforced snapshots are limited to one every 500 ms.
        if (!force && now - lastQueueLogElapsed < 500L) return
        lastQueueLogElapsed = now

        val pending = segments.values.filter { it.status == SegmentStatus.PENDING }.map { it.id }
        val done = segments.values.filter { it.status == SegmentStatus.DONE }.map { it.id }
        val skipped = segments.values.filter { it.status == SegmentStatus.SKIPPED }.map { it.id }
        Timber.tag(TAG).d(
            "queue playing=$playingSegmentId pending=$pending done=$done " +
                "skipped=$skipped total=${segments.size}"
        )
    }
}
