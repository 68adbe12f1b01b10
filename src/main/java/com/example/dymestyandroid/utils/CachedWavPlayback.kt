/*
 * Plays a cached 16-bit mono WAV through the client's player instead of a live stream. The
 * function parses the file, closes any open PCM capture without keeping it, and starts a new turn.
 * It then primes the player with the file's sample rate, enqueues the audio in sample-aligned
 * slices, flushes the prebuffer and marks the input as ended.
 */
package com.example.dymestyandroid.utils

import com.example.dymestyandroid.storage.AssistantTtsPcmCache
import timber.log.Timber

private suspend fun playCachedWav(client: AutoStreamTtsClient, path: String) {
    val pcm = AssistantTtsPcmCache.readPcm16MonoWav(path)
    // If parsing fails, the function only logs and returns, leaving the client and the player
    // untouched.
    if (pcm == null) {
        Timber.tag("AssistantTtsCache").w("playCached miss_parse path=$path")
        return
    }
    client.finishPcmCapture(false)
    client.beginTurn(true)
    // Cleared here so that only an abort raised while feeding stops playback early.
    client.aborted = false
    client.player.preferFastStart = true
    client.player.onReady(pcm.sampleRate, 1, null)
    val pcmBuf = pcm.pcm
    // 4800 bytes hold 2400 samples.
    val slice = 4800
    var offset = 0
    // Feed the PCM in slices, keeping each slice aligned to whole 16-bit samples.
    while (offset < pcmBuf.size) {
        // An abort returns without flushing the player or marking the input as ended.
        if (client.aborted) return
        var e = (offset + slice).coerceAtMost(pcmBuf.size)
        // For example, a 3-byte tail shrinks to 2 bytes, so a trailing odd byte is never played.
        if ((e - offset) % 2 != 0) e--
        if (e <= offset) break
        client.player.enqueuePcm(pcmBuf.copyOfRange(offset, e))
        offset = e
    }
    client.player.flushPrebufferAndPlay("cached_wav")
    client.player.markInputEnded("cached_wav")
    Timber.tag("AssistantTtsCache").i(
        "%s",
        "playCached ok path=$path rate=${pcm.sampleRate} pcmBytes=${pcmBuf.size}",
    )
}
