/*
 * Compile-time switches for realtime translation; the uplink v2 and resumable-session flags are
 * both true.
 */
package com.example.dymestyandroid.network.audio

/** Feature switches for realtime translation. */
object RealtimeTranslationFeatures {
    const val USE_AUDIO_UPLINK_V2 = true
    fun resumableSessionEnabled(): Boolean = USE_RESUMABLE_SESSION
    const val USE_RESUMABLE_SESSION = true
}
