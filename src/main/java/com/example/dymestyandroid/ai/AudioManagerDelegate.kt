package com.example.dymestyandroid.ai

/**
 * Callback sink for audio capture and playback events.
 */
interface AudioManagerDelegate {
    fun didCompleteAudioCollection(audioData: ByteArray, sampleRate: Double)
    fun didEncounterError(error: String)
    fun didFinishRecording()
    fun didFinishPlaying()
    /**
     * Chunks arrive Base64-encoded, while the full recording arrives as raw bytes.
     */
    fun didCaptureAudioChunk(base64Audio: String)
}
