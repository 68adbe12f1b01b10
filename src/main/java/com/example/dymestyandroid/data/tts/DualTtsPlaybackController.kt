package com.example.dymestyandroid.data.tts

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * Single-speak coordinator for the dual TTS path.
 *
 * One worker coroutine, fed by a CONFLATED wake channel, pops pending
 * requests in order and runs each one to completion before the next.
 * Synthesis of the next request overlaps the current playback via a one-slot
 * look-ahead prefetch, and every synthesize/play step sits inside one
 * try/catch/finally so each request ends exactly once: played and marked
 * consumed, reported through [onError], or dropped as stale when its epoch
 * no longer matches.
 *
 * Collaborators ([synthesize], [play], [stop], [onError]) are bound after
 * construction.
 */
class DualTtsPlaybackController<T>(
    private val scope: CoroutineScope,
) {
    enum class Output {
        SPEAKER,
        BLUETOOTH_PREFERRED,
    }

    data class Request(
        val epoch: Long,
        /** Stable segment key; dedup/supersede identity. */
        val segmentKey: String,
        val text: String,
        val language: String,
        val output: Output,
        val bubbleId: String,
        /** Explicit replay: skips dedup and supersedes the backlog. */
        val manual: Boolean = false,
    )

    enum class Phase { SYNTHESIZING, PLAYING }

    data class State(
        val request: Request,
        val phase: Phase,
    )

    private class Prefetch<T>(val request: Request) {
        val result = CompletableDeferred<T>()

        /** Owning job; cancels the in-flight synthesis when the prefetch is
         * superseded or the controller closes. */
        var job: Job? = null

        /** Completed result not yet consumed — closed if the prefetch is
         * discarded. */
        var value: T? = null

        /** Taken over by the worker as the active request's audio source. */
        var adopted: Boolean = false
    }

    private val mutableState = MutableStateFlow<State?>(null)
    val state: StateFlow<State?> = mutableState.asStateFlow()

    var epoch: Long = 0L
        private set

    /**
     * There is at most one request per segmentKey, and insertion order is play order.
     */
    private val pending = LinkedHashMap<String, Request>()
    /**
     * The consumed set is cleared only by reset().
     */
    private val consumed = mutableSetOf<String>()
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val worker: Job =
        scope.launch {
            // The CONFLATED channel folds many submits into one signal. The inner loop drains
            // everything pending, so a folded wake loses no request.
            for (signal in wake) {
                while (pending.isNotEmpty()) {
                    // LinkedHashMap keeps insertion order, so this pops the oldest pending key.
                    // The !! cannot fail because the loop condition checked that the map is
                    // non-empty.
                    val next = pending.remove(pending.keys.first())!!
                    active = next
                    // Request equality covers every field. A re-submitted segment with changed
                    // text does not match, so the old prefetch is discarded.
                    val prefetch = prefetched?.takeIf { it.request == next }
                    if (prefetch != null) {
                        prefetch.adopted = true
                        prefetched = null
                    } else {
                        discardPrefetch()
                    }
                    val job =
                        launch {
                            try {
                                mutableState.value = State(next, Phase.SYNTHESIZING)
                                val audio = if (prefetch != null) prefetch.result.await() else synthesize(next)
                                activeAudio = audio
                                prefetch?.value = null
                                currentCoroutineContext().ensureActive()
                                // A request from an older epoch is stale; the
                                // finally still closes its audio.
                                if (next.epoch != epoch) return@launch
                                // The segment is marked consumed before play starts. A normal
                                // resubmit of the same key during playback is then rejected as
                                // dup_key.
                                consumed += next.segmentKey // synthesized ⇒ marked consumed
                                mutableState.value = State(next, Phase.PLAYING)
                                // This must follow the PLAYING state, because prefetchNext does
                                // nothing in any other phase.
                                prefetchNext()
                                play(next, audio)
                            } catch (e: CancellationException) {
                                // Supersede / reset / manual replay: the item is
                                // dropped, not failed — no consumed marker and
                                // no error callback.
                                throw e
                            } catch (e: Exception) {
                                // Failures from a stale epoch are silent; only current-epoch work
                                // reports through onError.
                                if (next.epoch == epoch) {
                                    consumed += next.segmentKey
                                    onError(next, e) // play/synthesize failure
                                }
                            } finally {
                                prefetch?.job?.cancel()
                                // A prefetched result still held here is closed.
                                (prefetch?.value as? AutoCloseable)?.close()
                                // The active audio handle is closed on every exit.
                                (activeAudio as? AutoCloseable)?.close()
                                // Clearing the handle stops a later reset() or manual submit from
                                // closing the same audio again.
                                activeAudio = null
                                // Non-cancellable: a cancelled job must still
                                // stop playback.
                                try {
                                    withContext(NonCancellable) { stop() }
                                } catch (e: Exception) {
                                    if (next.epoch == epoch) onError(next, e)
                                } finally {
                                    // The state is cleared even when stop() throws.
                                    mutableState.value = null
                                }
                            }
                        }
                    activeJob = job
                    // The join keeps requests strictly one at a time. The next one starts only
                    // after this finally, including stop(), has finished.
                    job.join()
                    active = null
                    activeJob = null
                }
            }
        }

    private var closed = false
    private var activeJob: Job? = null

    /** The request the worker is currently servicing; null between requests. */
    private var active: Request? = null

    // The audio currently in the hands of play() — the worker's finally
    // closes it on every exit.
    private var activeAudio: T? = null
    private var prefetched: Prefetch<T>? = null

    /** Collaborators are bound after construction. */
    var synthesize: suspend (Request) -> T = {
        error("Unbound synthesizer")
    }
    var play: suspend (Request, T) -> Unit = { _, _ ->
        error("Unbound player")
    }
    var stop: suspend () -> Unit = {}
    var onError: (Request, Exception) -> Unit = { _, _ -> }

    /** Queues [request] for playback; a manual request supersedes the backlog. */
    fun submit(request: Request) {
        if (closed) {
            Timber.tag(TAG).i(
                "%s",
                "[submit] reject reason=closed epoch=${request.epoch} segmentKey=${request.segmentKey} " +
                    "textLen=${request.text.length}",
            )
            return
        }
        // reset() bumps the epoch, so requests built before a reset are rejected here.
        if (request.epoch != epoch) {
            Timber.tag(TAG).i(
                "%s",
                "[submit] reject reason=epoch_mismatch reqEpoch=${request.epoch} epoch=$epoch " +
                    "segmentKey=${request.segmentKey} textLen=${request.text.length}",
            )
            return
        }
        if (request.text.isBlank()) {
            Timber.tag(TAG).i("%s", "[submit] reject reason=blank epoch=$epoch segmentKey=${request.segmentKey}")
            return
        }
        // The blank check runs on the raw text, and the stored copy is trimmed.
        val cleaned = request.copy(text = request.text.trim())
        if (request.manual) {
            // Explicit replay is the user asking to hear this bubble now: it
            // supersedes the pending backlog.
            consumed += pending.keys
            // The interrupted segment is marked consumed too. Only another manual request can
            // bring it back in this epoch.
            active?.let { consumed += it.segmentKey }
            pending.clear()
            discardPrefetch()
            (activeAudio as? AutoCloseable)?.close()
            activeAudio = null
            // stop() in the worker's finally ends whatever is playing.
            activeJob?.cancel()
        } else {
            // A segment already consumed is not played again in this epoch.
            // A changed request for the active segment re-enqueues the new
            // text ahead of the rest of the queue.
            val last = active
            when {
                consumed.contains(request.segmentKey) -> {
                    Timber.tag(TAG).i(
                        "%s",
                        "[submit] reject reason=dup_key epoch=$epoch segmentKey=${request.segmentKey}",
                    )
                    return
                }
                last?.segmentKey == request.segmentKey -> {
                    // Both sides are trimmed copies, so an identical resubmit of the active
                    // request is a no-op.
                    if (last == cleaned) return // same request is already active
                    // Newest text goes to the head; the other segments keep
                    // their order behind it.
                    val rest = LinkedHashMap<String, Request>()
                    for ((k, v) in pending) if (k != request.segmentKey) rest[k] = v
                    pending.clear()
                    pending[request.segmentKey] = cleaned
                    pending.putAll(rest)
                    // Interrupt the active request so the newer text plays next.
                    activeJob?.cancel()
                    wake.trySend(Unit)
                    return
                }
            }
        }
        // The queue holds at most 100 distinct keys. Replacing the text of a key already queued is
        // allowed even when the queue is full.
        if (!pending.containsKey(request.segmentKey) && pending.size >= 100) {
            onError(request, IllegalStateException("TTS text queue full"))
            return
        }
        // Overwriting an existing key keeps its original queue position. Only a new key goes to
        // the tail.
        pending[request.segmentKey] = cleaned
        prefetchNext()
        wake.trySend(Unit)
        Timber.tag(TAG).i(
            "%s",
            "[submit] ok epoch=$epoch segmentKey=${request.segmentKey} textLen=${request.text.length} " +
                "pending=${pending.size}",
        )
    }

    /** Supersedes everything: bumps the epoch and drops queued, prefetched and active work. */
    fun reset() {
        epoch += 1
        pending.clear()
        consumed.clear()
        discardPrefetch()
        (activeAudio as? AutoCloseable)?.close()
        activeAudio = null
        activeJob?.cancel()
        Timber.tag(TAG).i("[reset] epoch=$epoch")
    }

    /** Shuts the controller down for good. */
    fun close() {
        // Setting the flag before reset() makes submit and prefetchNext reject any work that
        // arrives during shutdown.
        closed = true
        reset()
        // Closing the channel ends the worker's for-loop.
        wake.close()
        worker.cancel()
    }

    private fun discardPrefetch() {
        val discarded = prefetched ?: return
        prefetched = null
        discarded.job?.cancel()
        (discarded.value as? AutoCloseable)?.close() // superseded / never adopted
    }

    /**
     * One-slot look-ahead: start synthesizing the next pending item while the
     * current one plays, handing the audio to the worker over a
     * CompletableDeferred. A prefetch failure completes the deferred
     * exceptionally and surfaces only if the worker adopts that request.
     */
    private fun prefetchNext() {
        if (closed) return
        // Prefetch runs only while audio plays, so it never competes with the active request's own
        // synthesis.
        if (mutableState.value?.phase != Phase.PLAYING) return
        val upcoming = pending.values.firstOrNull() ?: return
        // The same upcoming request is already being prefetched, so it is kept rather than
        // restarted.
        if (prefetched?.request == upcoming) return
        discardPrefetch()
        val handle = Prefetch<T>(upcoming)
        prefetched = handle
        handle.job =
            scope.launch {
                // This tracks the synthesized audio so finally can close a result that was never
                // handed over.
                var fetched: T? = null
                try {
                    val audio = synthesize(upcoming)
                    fetched = audio
                    currentCoroutineContext().ensureActive()
                    // Superseded and not adopted, or stale epoch: the result
                    // is dropped and closed in finally.
                    if (prefetched !== handle && !handle.adopted || upcoming.epoch != epoch) return@launch
                    handle.value = audio
                    handle.result.complete(audio)
                } catch (e: Exception) {
                    // A cancelled prefetch also lands here. An adopted request awaiting it then
                    // gets a CancellationException and is dropped without onError.
                    handle.result.completeExceptionally(e)
                } finally {
                    // A result nobody took over is closed here.
                    if (handle.value == null) (fetched as? AutoCloseable)?.close()
                }
            }
    }

    companion object {
        private const val TAG = "DualTts"
    }
}
