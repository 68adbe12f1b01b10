/*
 * Plays one streamed PCM response on AutoTtsPlayer's AudioTrack by polling every 8 ms until
 * StreamingPcmPlayback reports PLAYED. Each pass snapshots the stream buffer and reads the device
 * head, queued frames and start threshold under lock. It feeds these counts to
 * StreamingPcmPlayback to pick prebuffering, rebuffering or playing, then writes either the
 * pending PCM chunk or capped silence without blocking. Shared player fields are touched only
 * inside synchronized(lock), and each locked section rechecks the generation, so a newer request
 * ends this loop with an exception.
 */
package com.example.dymestyandroid.utils

import android.media.AudioTrack
import android.os.SystemClock
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.AutoTtsPcmProtocol
import com.example.dymestyandroid.data.tts.StreamingPcmDeviceBuffer
import com.example.dymestyandroid.data.tts.StreamingPcmPlayback
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import timber.log.Timber

private const val TAG = "AutoTtsPlayer"

internal suspend fun AutoTtsPlayer.playStreamLoop(
    meta: AutoTtsPcmProtocol.PcmMeta,
    generation: Long,
    stream: AutoTtsPcmClient.PcmStream
) {
    // Record the head position so progress only counts this stream's frames.
    onReady(meta.sampleRateHz, meta.channels, generation, true)
    // playbackHeadPosition is a 32-bit int that wraps, so it is masked to an unsigned value; this
    // base makes every later head reading relative to this stream.
    val baseFrames = synchronized(lock) {
        check(sessionBusy.get()) { "AudioTrack initialization failed" }
        (checkNotNull(track).playbackHeadPosition.toLong() and 0xFFFFFFFFL)
    }
    var streaming = StreamingPcmPlayback(meta.sampleRateHz)
    // 80 ms of frames per chunk, e.g. 16000 Hz gives 1280 frames; bytes are turned into frames at
    // 2 bytes each throughout.
    val chunkFrames = meta.sampleRateHz * 80 / 1000
    // pending holds one gained chunk and offset counts its bytes already written, so a partial
    // non-blocking write resumes where it stopped.
    var pending: ByteArray? = null
    var offset = 0
    var started = false
    // Refreshed whenever the head moves or bytes are written; it feeds the 75 s stall check.
    var deviceStartedAtMs = SystemClock.elapsedRealtime()
    var buffer = StreamingPcmDeviceBuffer(meta.sampleRateHz, 1)
    // Starting at -1 makes the first pass build a device buffer from the real threshold, unless
    // streamRouteVersion is itself -1.
    var lastRoutingVersion = -1L
    var lastThresholdFrames = 0
    var playingLogged = false
    // Head position at the last buffer rebuild or underrun; rebufferMetered stays true until the
    // head moves past it and is handed to trailingPaddingFrames.
    var rebufferingHeadFrames = 0L
    var rebufferMetered = true
    var lastHeadFrames = 0L
    // Counts speech and silence written by this loop, while the shared writtenFrames gets speech
    // only.
    var streamWrittenFrames = 0L
    while (true) {
        coroutineContext.ensureActive()
        // Poll device state and streaming advance on the same 8ms cadence.
        val state = stream.buffer.snapshot()
        // A producer-side error ends playback by rethrowing it here.
        state.error?.let { throw it }
        val (playedFrames, queuedFrames, thresholdFrames, routeVersion) = synchronized(lock) {
            check(currentGeneration == generation && sessionBusy.get()) {
                "PCM playback interrupted"
            }
            // Clamped to 0 if the device head reads below baseFrames.
            val head = ((checkNotNull(track).playbackHeadPosition.toLong() and 0xFFFFFFFFL)
                - baseFrames).coerceAtLeast(0L)
            // The start threshold is re-read on every pass.
            val threshold = readStreamThresholdLocked(checkNotNull(track))
            // Published so the DEVICE_PLAYING log reports the threshold in force.
            streamStartThresholdFrames = threshold
            AutoTtsPlayer.StreamDeviceState(
                head,
                (writtenFrames - head).coerceAtLeast(0L),
                threshold,
                streamRouteVersion
            )
        }
        if (thresholdFrames != lastThresholdFrames ||
            routeVersion != lastRoutingVersion
        ) {
            // A threshold or route change starts a new device buffer.
            buffer = StreamingPcmDeviceBuffer(meta.sampleRateHz, thresholdFrames)
            rebufferingHeadFrames = playedFrames
            rebufferMetered = true
            lastThresholdFrames = thresholdFrames
        }
        val aheadFrames = buffer.aheadFrames
        // Head movement shows the device is consuming audio; the first movement is logged once per
        // stream.
        if (playedFrames != lastHeadFrames) {
            deviceStartedAtMs = SystemClock.elapsedRealtime()
            if (!playingLogged) {
                playingLogged = true
                Timber.tag(TAG).i(
                    "DEVICE_PLAYING gen=$generation playedFrames=$playedFrames " +
                        "writtenSpeechFrames=$writtenFrames startThreshold=$streamStartThresholdFrames " +
                        "requestId=${meta.requestId}"
                )
            }
            lastHeadFrames = playedFrames
        }
        if (playedFrames > rebufferingHeadFrames) {
            rebufferMetered = false
        }
        // Unplayed frames, padding included, that this loop has handed to the device; writes stop
        // once this reaches aheadFrames.
        val queuedDepth = (streamWrittenFrames - playedFrames).coerceAtLeast(0L)
        val previousState = streaming.state
        // Unplayed input is the stream's queued bytes plus the unwritten rest of pending, e.g. a
        // 2560-byte chunk at offset 1000 adds 1560.
        val nextState = streaming.update(
            state.queuedBytes + ((pending?.size ?: 0) - offset),
            queuedFrames,
            state.inputEnded
        )
        if (nextState == StreamingPcmPlayback.State.PLAYED) break
        // The track is paused only on entering REBUFFERING; while it lasts, the write block is
        // skipped and the next write restarts the track through ensurePlayingLocked.
        if (nextState == StreamingPcmPlayback.State.REBUFFERING && previousState != nextState) {
            synchronized(lock) { track?.pause() }
            Timber.tag(TAG).w(
                "REBUFFERING gen=$generation count=${streaming.underruns} " +
                    "requestId=${meta.requestId}"
            )
            // Remember where the underrun began.
            rebufferingHeadFrames = playedFrames
            rebufferMetered = true
        }
        val prefilling = nextState == StreamingPcmPlayback.State.PREBUFFERING
        if (!prefilling && nextState != StreamingPcmPlayback.State.REBUFFERING) {
            if (!started) {
                // Asks for 800 ms of audio, 12800 frames at 16000 Hz; on refusal the loop goes
                // round again at once, without the 8 ms delay.
                if (!stream.buffer.beginPlayback(meta.sampleRateHz * 800 / 1000)) {
                    // Not enough audio yet; start over with a fresh playback state.
                    streaming = StreamingPcmPlayback(meta.sampleRateHz)
                    lastRoutingVersion = routeVersion
                    continue
                }
                started = true
            }
            // Only one chunk is held at a time; diagnostics count raw bytes before applyPcmGain,
            // and a null take leaves pending empty.
            if (pending == null && queuedDepth < aheadFrames) {
                pending = stream.buffer.take(chunkFrames)?.also { raw ->
                    synchronized(lock) {
                        diagEnqueuedPkts += 1
                        diagEnqueuedBytes += raw.size
                    }
                }?.let { applyPcmGain(it) }
                offset = 0
            }
            val scheduled = pending
            if (scheduled != null && queuedDepth < aheadFrames) {
                val wrote = synchronized(lock) {
                    check(currentGeneration == generation && sessionBusy.get()) {
                        "PCM playback interrupted"
                    }
                    val written = checkNotNull(track).write(
                        scheduled,
                        offset,
                        scheduled.size - offset,
                        AudioTrack.WRITE_NON_BLOCKING
                    )
                    // A negative result is an AudioTrack error code, and an odd count would split
                    // a 16-bit sample.
                    check(written >= 0 && written % 2 == 0) {
                        "AudioTrack write failed: $written"
                    }
                    writtenFrames += written / 2
                    diagWrittenBytes += written
                    if (written > 0) {
                        // Only speech writes set primed and report play start; padding just starts
                        // the track.
                        primed = true
                        check(ensurePlayingLocked()) { "AudioTrack start failed" }
                        notifyPlayStartLocked("http_stream")
                    }
                    written
                }
                streamWrittenFrames += wrote / 2
                offset += wrote
                if (offset == scheduled.size) {
                    pending = null
                    offset = 0
                }
                // After any progress the loop retries at once; a zero-byte write means the device
                // is full and falls through to padding and the delay.
                if (wrote > 0) {
                    deviceStartedAtMs = SystemClock.elapsedRealtime()
                    lastRoutingVersion = routeVersion
                    started = true
                    continue
                }
            }
            // Pad with silence when the device buffer asks for it.
            val padFrames = buffer.trailingPaddingFrames(
                state.inputEnded,
                state.queuedBytes + ((pending?.size ?: 0) - offset),
                queuedFrames,
                queuedDepth,
                rebufferMetered
            )
            if (padFrames > 0) {
                // Write at most one chunk of silence per pass.
                val padBytes = min(padFrames * 2, chunkFrames * 2)
                val pad = ByteArray(padBytes)
                val padWrote = synchronized(lock) {
                    check(currentGeneration == generation && sessionBusy.get()) {
                        "PCM playback interrupted"
                    }
                    val localTrack = checkNotNull(track)
                    val written = localTrack.write(
                        pad, 0, padBytes, AudioTrack.WRITE_NON_BLOCKING
                    )
                    check(written >= 0 && written % 2 == 0) {
                        "AudioTrack padding failed: $written"
                    }
                    if (written > 0) {
                        check(ensurePlayingLocked()) { "AudioTrack start failed" }
                    }
                    written
                }
                // Silence goes into streamWrittenFrames only, so it never counts toward
                // writtenFrames.
                streamWrittenFrames += padWrote / 2
                if (padWrote > 0) {
                    deviceStartedAtMs = SystemClock.elapsedRealtime()
                    lastRoutingVersion = routeVersion
                    continue
                }
            }
            // 75 s without head movement or a write is treated as a stall.
            if (SystemClock.elapsedRealtime() - deviceStartedAtMs >= 75_000L) {
                throw IllegalStateException("PCM playback stalled")
            }
        }
        lastRoutingVersion = routeVersion
        delay(8L)
    }
    // The reported bytes are the head position capped at speech frames written, so trailing
    // silence is left out.
    Timber.tag(TAG).i(
        "PLAYED gen=$generation requestId=${meta.requestId} underruns=${streaming.underruns} " +
            "bytes=${min(lastHeadFrames, writtenFrames) * 2}"
    )
    // Reached only through the PLAYED break; any exception skips it.
    markPlaybackFinished()
}
