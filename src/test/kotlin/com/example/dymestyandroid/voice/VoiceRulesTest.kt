package com.example.dymestyandroid.voice

import com.example.dymestyandroid.ai.realtime.VoiceAudioPolicy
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
}
