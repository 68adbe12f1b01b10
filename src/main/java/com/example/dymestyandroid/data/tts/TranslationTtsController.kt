/*
 * Turns submitted text segments into audio and plays them in order through a two-stage coroutine
 * pipeline that belongs to one session at a time. submit stores text in pending and queues its key
 * on requests. The synthesizer takes a prefetch slot, synthesizes and hands the audio to ready.
 * The player drains ready, plays each item, closes it and returns the slot. bind must supply the
 * two functions before any workers run, and startSession always stops the previous session before
 * creating a new one with a fresh id. The shared fields are read and written without locks.
 */
package com.example.dymestyandroid.data.tts

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore
import timber.log.Timber

/**
 * Runs the streaming TTS pipeline as two isolated stages:
 * synthesis is limited by [MAX_PREFETCH]; a separate player drains decoded audio.
 */
class TranslationTtsController<T : Any>(
    private val scope: CoroutineScope,
) {
    /**
     * One segment's trimmed text, stamped with the id of the session that accepted it.
     */
    data class Speech(
        val sessionId: Long,
        val segmentKey: String,
        val text: String,
        val languageCode: String,
    )

    private class Session<T : Any>(
        val id: Long,
    ) {
        /**
         * Keys arrive here in submission order while the text stays in pending, so resubmitting a
         * key that is still queued replaces its text without queueing the key again; an unlimited
         * channel lets trySend succeed while the channel is open.
         */
        val requests = Channel<String>(Channel.UNLIMITED)

        /**
         * Audio that is sent but never received, for example when the channel is cancelled, is
         * closed by onUndeliveredElement.
         */
        val ready =
            Channel<Pair<Speech, T>>(
                capacity = MAX_PREFETCH,
                onUndeliveredElement = { (_, audio: T) -> (audio as? AutoCloseable)?.close() },
            )

        /**
         * Counts live audio: a permit is taken before synthesis and returned only when that audio
         * is dropped, discarded or finished playing. With 2 permits, at most one item can be
         * playing while one waits in ready.
         */
        val slots = Semaphore(MAX_PREFETCH)

        val pending = linkedMapOf<String, Speech>()
        /**
         * Never cleared within a session, so a key that reached synthesis stays rejected until the
         * next startSession.
         */
        val started = mutableSetOf<String>()

        var synthesizer: Job? = null
        var player: Job? = null

        /**
         * The audio currently being played by this session.
         * It is no longer part of [ready], but its prefetch slot must be returned
         * only after the playback function has fully completed.
         */
        var activeAudio: T? = null

        /**
         * Cleared by stop; submit, the synthesizer and the player all check it.
         */
        var accepting: Boolean = true
    }

    private var session: Session<T>? = null
    /**
     * Incremented before use, so the first session gets id 1 and a sessionId of 0 means there is
     * no session.
     */
    private var nextId = 0L

    private var synthesize: (suspend (Speech) -> T)? = null
    private var play: (suspend (Speech, T) -> Unit)? = null

    /**
     * Previous players that may still be closing their playback resources.
     *
     * A newly bound player waits for these jobs before touching shared audio outputs.
     */
    private val retiringPlayers = mutableListOf<Job>()

    var isPlaying: Boolean = false
        private set

    var onIdle: () -> Unit = {}
    var onError: (Throwable) -> Unit = {}

    val sessionId: Long
        get() = session?.id ?: 0L

    fun bind(
        synthesize: suspend (Speech) -> T,
        play: suspend (Speech, T) -> Unit,
    ) {
        // Throws IllegalStateException on a second call, so the functions can be set only once.
        check(this.synthesize == null)

        this.synthesize = synthesize
        this.play = play

        // A session started before bind gets its workers here.
        session?.let { current ->
            startWorkers(current)
        }
    }

    fun startSession() {
        // Stop first so old audio cannot be replayed in the new session.
        stop(immediate = true)

        // Ids keep increasing across sessions, so a stale expectedSessionId never matches a later
        // session.
        nextId += 1L

        val current = Session<T>(nextId)
        if (synthesize != null) startWorkers(current)

        session = current
        Timber.tag(TAG).i(
            "[startSession] sessionId=%s workers=%s",
            session?.id,
            synthesize != null,
        )
    }

    /**
     * The default reads the current id at call time. Only a caller that saved an older id can hit
     * session_mismatch: for example, one holding 3 after startSession moved to 4.
     */
    fun submit(
        segmentKey: String,
        text: String,
        languageCode: String,
        expectedSessionId: Long = sessionId,
    ) {
        val current = session ?: run {
            Timber.tag(TAG).i(
                "[submit] reject reason=no_session expectedSessionId=%s segmentKey=%s textLen=%d",
                expectedSessionId,
                segmentKey,
                text.length,
            )
            return
        }
        if (!current.accepting) {
            Timber.tag(TAG).i(
                "[submit] reject reason=not_accepting sessionId=%s expectedSessionId=%s segmentKey=%s textLen=%d",
                current.id,
                expectedSessionId,
                segmentKey,
                text.length,
            )
            return
        }
        if (current.id != expectedSessionId) {
            Timber.tag(TAG).i(
                "[submit] reject reason=session_mismatch sessionId=%s expectedSessionId=%s segmentKey=%s textLen=%d",
                current.id,
                expectedSessionId,
                segmentKey,
                text.length,
            )
            return
        }
        if (text.isBlank()) {
            Timber.tag(TAG).i(
                "[submit] reject reason=blank sessionId=%s segmentKey=%s",
                current.id,
                segmentKey,
            )
            return
        }
        // A segment can contribute only once.
        if (segmentKey in current.started) {
            Timber.tag(TAG).i(
                "[submit] reject reason=dup_key sessionId=%s segmentKey=%s",
                current.id,
                segmentKey,
            )
            return
        }

        // A key still in pending is queued but not yet taken by the synthesizer.
        val replacingPending = segmentKey in current.pending
        current.pending[segmentKey] =
            Speech(
                sessionId = current.id,
                segmentKey = segmentKey,
                text = text.trim(),
                languageCode = languageCode,
            )
        // Only new keys count toward the limit. With 100 keys pending, a 101st key is removed and
        // reported, while replacing the text of one of those 100 still succeeds.
        if (!replacingPending && current.pending.size > MAX_PENDING) {
            current.pending.remove(segmentKey)
            onError(IllegalStateException("TTS text queue full"))
            return
        }
        if (!replacingPending) {
            current.requests.trySend(segmentKey)
            Timber.tag(TAG).i(
                "[submit] ok sessionId=%s segmentKey=%s textLen=%d pending=%d",
                current.id,
                segmentKey,
                text.length,
                current.pending.size,
            )
        }
    }

    /**
     * With immediate false, the session is kept but stops accepting work, queued and buffered
     * audio is dropped, and the player may finish its current item. With immediate true, the
     * session is also cleared and its playback is cut off.
     */
    fun stop(immediate: Boolean) {
        val current = session ?: return

        // Stop producing new audio before cancelling the stage in whose body this call may run.
        current.accepting = false
        current.pending.clear()
        current.requests.cancel()
        current.synthesizer?.cancel()
        current.ready.close()
        while (true) {
            val item =
                current.ready.tryReceive().getOrNull()
                    ?: break
            (item.second as? AutoCloseable)?.close()
            // Each buffered item still holds the permit that the synthesizer acquired for it.
            current.slots.release()
        }

        if (immediate) {
            // Cleared first, so the player's session === current checks fail and it neither plays
            // further items nor calls onIdle for this session.
            session = null
            // Close the audio that is currently being played.
            val currentAudio = current.activeAudio
            (currentAudio as? AutoCloseable)?.close()
            current.player?.let { player ->
                // Keep the cancelled player so the next one can wait for it to finish.
                player.cancel()
                retiringPlayers += player
            }
            isPlaying = false
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun startWorkers(current: Session<T>) {
        current.synthesizer =
            scope.launch {
                for (key in current.requests) {
                    // Synthesis waits until a prefetch slot is owned by this request.
                    current.slots.acquire()
                    // Null when stop cleared pending after this key had been queued.
                    val speech = current.pending.remove(key)
                    if (speech == null) {
                        current.slots.release()
                        continue
                    }

                    if (!current.accepting) {
                        current.slots.release()
                        break
                    }

                    var audio: T? = null
                    var delivered = false
                    try {
                        // Marked before synthesis so the segment cannot be submitted again.
                        current.started += key
                        audio = synthesize!!.invoke(speech)
                        // A cancellation that arrives during synthesis throws here, so the finally
                        // block closes the new audio and returns its permit.
                        ensureActive()

                        // trySend does not suspend, and the permit held for this item leaves room
                        // for it in ready, so the send fails only when the channel is closed.
                        delivered =
                            session === current &&
                                current.accepting &&
                                current.ready.trySend(speech to audio).isSuccess
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation ends the loop; the finally block still runs
                        // first.
                        throw e
                    } catch (e: Exception) {
                        onError(e)
                    } finally {
                        // Audio that was not handed to the player gives its slot back here.
                        if (!delivered) {
                            (audio as? AutoCloseable)?.close()
                            current.slots.release()
                        }
                    }
                }
            }

        // A new player must not overlap a player that is still finishing its cleanup.
        retiringPlayers.removeAll { it.isCompleted }
        // A snapshot is taken, so later changes to retiringPlayers do not affect what this player
        // waits for.
        val predecessors = retiringPlayers.toList()
        current.player =
            scope.launch {
                predecessors.forEach { it.join() }
                try {
                    for ((speech, audio) in current.ready) {
                        // Items that arrive after their session was replaced or stopped are closed
                        // without being played.
                        if (session !== current || !current.accepting) {
                            (audio as? AutoCloseable)?.close()
                            current.slots.release()
                            continue
                        }

                        current.activeAudio = audio
                        isPlaying = true
                        try {
                            play!!.invoke(speech, audio)
                        } catch (e: CancellationException) {
                            // Only a cancellation of this player ends the loop; others are reported.
                            ensureActive()
                            onError(e)
                        } catch (e: Exception) {
                            onError(e)
                        } finally {
                            (audio as? AutoCloseable)?.close()
                            current.activeAudio = null
                            current.slots.release()
                            // A session that has already been replaced gets no onIdle from its old
                            // player, and none is sent while more audio waits in ready.
                            if (session === current && current.ready.isEmpty) {
                                isPlaying = false
                                onIdle()
                            }
                        }
                    }
                } finally {
                    // Runs when ready is closed or the player is cancelled, so a session that is
                    // still current is not left marked as playing.
                    if (session === current && isPlaying) {
                        isPlaying = false
                        onIdle()
                    }
                }
            }
    }

    companion object {
        /**
         * Also the capacity of ready, which is what lets the synthesizer's trySend find room for
         * each item it holds a permit for.
         */
        private const val MAX_PREFETCH = 2
        private const val MAX_PENDING = 100
        private const val TAG = "TranslationTts"
    }
}
