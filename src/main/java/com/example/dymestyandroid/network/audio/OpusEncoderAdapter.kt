package com.example.dymestyandroid.network.audio

/**
 * Encodes one 20 ms mono PCM frame at 16 kHz into one Opus packet.
 */
interface OpusEncoderAdapter {

    /** Encoder look-ahead in 16 kHz PCM samples, used as pre-skip. */
    val preSkipSamples: Int

    /**
     * @param samples exactly one frame of mono PCM samples.
     * @return one Opus packet.
     */
    fun encode(samples: ShortArray): ByteArray

    /**
     * No-op by default, for adapters with nothing to release.
     */
    fun close() {}
}
