package com.example.dymestyandroid.network.audio

import kotlinx.coroutines.CompletableDeferred

/**
 * Each control message is tracked by its message id and expected event until a matching audio
 * status completes its deferred, as PendingControl records.
 */
class AudioUplinkClient(
    private val options: Options,
) {
    /**
     * Construction options.
     */
    data class Options(
        val businessAction: String = "single_translate",
        val streamIndex: Int = 1,
        val lang: String = "auto",
        val sourceLang: String = "auto",
        val targetLang: String = "en-US",
        /** Factory for the initial stream's encoder; defaults to [ConcentusOpusEncoderAdapter]. */
        val createOpusEncoder: OpusEncoderFactory? = ConcentusOpusEncoderAdapter.factory,
        val transport: String = "binary",
        val automatic: Boolean = true,
        val maxQueuedSamples: Int = 32000,
        val maxBufferedBytes: Long = 4096,
        val controlTimeoutMs: Long = 5000,
        val onError: ((Throwable) -> Unit)? = null,
        val onFrameEnqueued: ((Int) -> Unit)? = null,
        val onSendRejected: ((String) -> Unit)? = null,
        val connectionGeneration: Long = 0,
        val trackUnackedFrames: Boolean = false,
        /** Pace audio frames to the wall clock. */
        val paceRealtime: Boolean = false,
        val now: () -> Long = { System.currentTimeMillis() },
    )
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so every
     * path that uses the codec must run after it is set.
     */
    private lateinit var codec: AudioUplinkCodec

    /** A control message awaiting its correlated audio status. */
    private data class PendingControl(
        val messageId: String,
        val expectedEvent: String,
        val deferred: CompletableDeferred<AudioUplinkMessages.AudioStatus>,
    )

    /** A staged codec switch. */
    private data class PendingSwitch(
        val messageId: String,
        val payload: String,
        val newEncoder: OpusEncoderAdapter?,
        val newEpoch: Int,
        val boundary: Long,
        val preSkip: Int,
        val target: AudioUplinkCodec,
    )
}
