package com.example.dymestyandroid.network.audio

/**
 * Uplink audio codecs.
 */
enum class AudioUplinkCodec {
    /**
     * Each constant maps to a numeric wire id in AudioUplinkFrameCodec.
     */
    PCM,
    OPUS,
}
