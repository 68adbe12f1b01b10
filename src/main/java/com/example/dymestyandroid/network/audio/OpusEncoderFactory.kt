package com.example.dymestyandroid.network.audio

/**
 * Creates a new [OpusEncoderAdapter].
 */
fun interface OpusEncoderFactory {
    /**
     * Suspending, so an implementation can do slow setup without blocking the caller.
     */
    suspend fun create(): OpusEncoderAdapter
}
