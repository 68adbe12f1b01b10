package com.example.dymestyandroid.voice

import com.example.dymestyandroid.ai.realtime.RealtimeVoiceEventPipeline
import com.example.dymestyandroid.ai.realtime.VoiceAudioPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the call's start rests on, where the backend's answers would not tell a fault. */
class VoiceRulesTest {
    @Test
    fun createFailuresAreToldApart() {
        // Busy shows the busy dialog; a 409 audio-policy version conflict is not busy.
        assertTrue(VoiceAudioPolicy.isVoiceCreateHttpConflict("voice session create failed (409) channel is busy"))
        assertFalse(VoiceAudioPolicy.isVoiceCreateHttpConflict("voice session create failed (409) audio_policy_version_conflict"))
        // Only an explicit refusal of policy v2 (403/501) retries with v1; a conflict does not.
        assertTrue(VoiceAudioPolicy.shouldFallbackToV1(403, "AUDIO_POLICY_V2_DISABLED"))
        assertFalse(VoiceAudioPolicy.shouldFallbackToV1(409, "audio_policy_version_conflict"))
        assertFalse(VoiceAudioPolicy.shouldFallbackToV1(500, "unsupported_audio_policy_version"))
    }

    @Test
    fun aReplayedDiagnosticMovesTheControlCursorOn() {
        val pipeline = RealtimeVoiceEventPipeline()
        pipeline.setSeqMode(RealtimeVoiceEventPipeline.SeqMode.Control)
        fun event(seq: Long, type: String) = JSONObject().put("generation", 1).put("eventSeq", seq).put("type", type)
        // Diagnostic 2 arrives before event 1 and is buffered; the snapshot then clears the buffer.
        pipeline.ingest(event(2, "tts_connected"))
        pipeline.applySnapshot(generation = 1, lastEventSeq = 0)

        // The replay sends 1 and 2 again, so 3 is delivered.
        pipeline.ingest(event(1, "user_transcript"))
        pipeline.ingest(event(2, "tts_connected"))
        val third = pipeline.ingest(event(3, "user_transcript"))

        assertEquals(1, third.delivered.size)
        assertEquals(3L, pipeline.lastAppliedSeq())
    }
}
