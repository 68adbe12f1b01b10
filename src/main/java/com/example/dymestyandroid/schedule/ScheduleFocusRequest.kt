package com.example.dymestyandroid.schedule

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * One-shot "open the calendar on this event/day" request.
 *
 * A process-wide, UI-free coordination point: producers `offer` a focus and the consumer
 * `consume()`s it. The capacity-1 channel drops the oldest entry on overflow, so only the
 * latest still-unhandled focus is kept.
 *
 * Non-positive event ids are normalized to null (a day-only focus).
 *
 * Not persisted — transient, in-memory only.
 */
object ScheduleFocusRequest {

    /** The event id + fallback day the consumer should open/scroll to. */
    data class Focus(
        /** Event id, or null for a day-only focus. */
        val eventId: Long?,
        /** Day to open, as an epoch day. */
        val dayEpochDay: Long,
    )

    // Capacity 1 with DROP_OLDEST — a rapid re-offer before the consumer drains keeps just
    // the last focus.
    private val channel = Channel<Focus>(capacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Offer a focus. Safe from any thread; the consumer `consume()`s at its own pace. */
    fun offer(eventId: Long?, dayEpochDay: Long) {
        offer(Focus(eventId = eventId?.takeIf { it > 0 }, dayEpochDay = dayEpochDay))
    }

    /** Offer a fully-built [Focus]. */
    fun offer(focus: Focus) {
        // A Focus can be built directly with a non-positive id, so normalization is repeated here.
        // With capacity 1 and DROP_OLDEST, trySend replaces any pending focus rather than failing.
        channel.trySend(
            focus.copy(eventId = focus.eventId?.takeIf { it > 0 }),
        )
    }

    /** Stream of offered focuses. */
    fun asFlow(): Flow<Focus> = channel.receiveAsFlow()

    /** Non-blocking latest request, or null. */
    fun consume(): Focus? = channel.tryReceive().getOrNull()

    /** @VisibleForTesting — drain everything so tests don't bleed into one another. */
    internal fun clearForTest() {
        // tryReceive fails once the buffer is empty, which ends the loop.
        while (channel.tryReceive().isSuccess) { /* drain */ }
    }

    /** @VisibleForTesting — latest pending without consuming (the request is put back). */
    internal fun peekForTest(): Focus? {
        val f = channel.tryReceive().getOrNull() ?: return null
        // The receive just emptied the single slot, so the re-send refills it and the same focus
        // stays pending.
        channel.trySend(f) // put it back
        return f
    }
}
