/*
 * Robolectric tests for the shared helpers: process detection, the password rule, WAV wrapping
 * read back by the TTS cache, the membership gate on AI chat, the streaming TTS player and the API
 * audio queue. The audio tests hook ShadowAudioTrack to capture every byte written to a track.
 * They drive the main looper by hand in polling loops with deadlines, because Robolectric runs
 * posted main-thread work only when asked. HeldHeadAudioTrack holds back the reported playback
 * head, so the player sees frames that have not been played yet.
 */
package com.example.dymestyandroid

import android.app.Application
import android.content.Context
import android.media.AudioTrack
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.storage.AssistantTtsPcmCache
import com.example.dymestyandroid.storage.MembershipStatusCache
import com.example.dymestyandroid.utils.AppVisibility
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.AutoTtsPlayer
import com.example.dymestyandroid.utils.PasswordRules
import com.example.dymestyandroid.utils.Pcm16Wav
import com.example.dymestyandroid.utils.ProcessUtils
import com.example.dymestyandroid.utils.tierAllowsAiChat
import com.example.dymestyandroid.voice.awaitMain
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer

/** Shared helpers of the core packages that other parts stand on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreUtilsTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun mainProcessIsToldFromTheBridgeProcess() {
        // Passes whether Robolectric reports the package name or no name at all, since an unknown
        // name counts as main.
        assertTrue(ProcessUtils.isMainProcess(context))
        // Nothing runs the ":ble_bridge" process here.
        assertFalse(ProcessUtils.isBleBridgeRunning(context))
    }

    @Test
    fun passwordRulesNeedLettersDigitsAndLength() {
        // Eight characters with a letter and a digit pass; the failures below are in turn too
        // short (6 characters), no digit, no letter, and containing a space.
        assertTrue(PasswordRules.meetsSetPasswordRules("abc12345"))
        assertFalse(PasswordRules.meetsSetPasswordRules("abc123"))
        assertFalse(PasswordRules.meetsSetPasswordRules("abcdefgh"))
        assertFalse(PasswordRules.meetsSetPasswordRules("12345678"))
        assertFalse(PasswordRules.meetsSetPasswordRules("abc 12345"))
    }

    @Test
    fun wavWrittenByPcm16WavReadsBackThroughTheTtsCache() {
        // 480 bytes of 16-bit mono at 24 kHz is 240 samples, or 10 ms.
        val pcm = ByteArray(480) { (it % 7).toByte() }
        val wav = Pcm16Wav.wrap(pcm, sampleRate = 24000, channels = 1, bitsPerSample = 16)
        assertTrue(Pcm16Wav.isRiffWav(wav))
        // Raw PCM starts with bytes 0 to 6, not RIFF, so it is not taken for WAV.
        assertFalse(Pcm16Wav.isRiffWav(pcm))
        val file = File(context.cacheDir, "t.wav").apply { writeBytes(wav) }
        // Shows that a separate parser can read the 44-byte header and that the body comes back
        // unchanged.
        val back = AssistantTtsPcmCache.readPcm16MonoWav(file.absolutePath)!!
        assertEquals(24000, back.sampleRate)
        assertArrayEquals(pcm, back.pcm)
    }

    @Test
    fun aiChatNeedsVipOrProInTheMembershipCache() {
        // tierAllowsAiChat gets its context from AppVisibility, so that must be registered first
        // or every call returns false.
        AppVisibility.ensureRegistered(context)
        assertFalse(tierAllowsAiChat(0L))
        // With nothing cached for uid 41, the gate stays closed.
        assertFalse(tierAllowsAiChat(41L))
        MembershipStatusCache.save(context, 41L, UserRecordTimeData(0, "STANDARD", null, null, 0, 0, 0))
        assertFalse(tierAllowsAiChat(41L))
        // The test expects MembershipState.normalizeTier to turn this value into VIP.
        MembershipStatusCache.save(context, 41L, UserRecordTimeData(0, "other/VIP", null, null, 0, 0, 0))
        assertTrue(tierAllowsAiChat(41L))
    }

    @Test
    fun pushedPcmIsWrittenToTheTrackAndIdleIsReported() {
        val heard = ByteArrayOutputStream()
        // Collects every byte the player writes to any AudioTrack.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, audioData, _ ->
            synchronized(heard) { heard.write(audioData) }
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val player = AutoTtsPlayer(context)
            var started = 0
            var idle = 0
            player.onPlaybackStart = { started++ }
            player.setOnPlaybackIdle { idle++ }
            // Sets the format and generation 7; chunks tagged with another generation are expected
            // to be ignored.
            player.onReady(16000, 1, 7L)
            // 100 ms at 16 kHz mono, below the 400 ms prebuffer: played only after the flush.
            val speech = ByteArray(3200) { 1 }
            player.enqueuePcm(speech, 7L)
            player.enqueuePcm(ByteArray(320) { 2 }, 8L) // stale generation: dropped
            // Busy while speech sits in the prebuffer, before any of it has played.
            assertTrue(player.isBusy())
            player.flushPrebufferAndPlay("test")
            player.markInputEnded("test")
            val deadline = System.currentTimeMillis() + 5_000L
            while (idle == 0) {
                check(System.currentTimeMillis() < deadline) { "player never went idle: ${player.diagSnapshot()}" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // Exactly one start, despite the flush and the end-of-input call.
            assertEquals(1, started)
            assertFalse(player.isBusy())
            val written = synchronized(heard) { heard.toByteArray() }
            // The speech comes first; any silence padding follows it, and the stale chunk never plays.
            assertArrayEquals(speech, written.copyOf(speech.size))
            assertFalse(written.any { it == 2.toByte() })
            player.release()
        } finally {
            // The listener is static shadow state, so it is removed even when an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    @Config(shadows = [HeldHeadAudioTrack::class])
    fun speechAppendedAfterTheTailPaddingPlaysToItsEnd() {
        val heard = ByteArrayOutputStream()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, audioData, _ ->
            synchronized(heard) { heard.write(audioData) }
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        // Reset because the companion field is static and keeps its value between tests.
        HeldHeadAudioTrack.playedFrames = 0
        try {
            val player = AutoTtsPlayer(context)
            var idle = 0
            player.setOnPlaybackIdle { idle++ }
            // 100 ms of speech at 16 kHz mono; the device has played none of it when the input ends,
            // so the tail is padded with silence.
            player.onReady(16000, 1, 1L)
            player.enqueuePcm(ByteArray(3200) { 1 }, 1L)
            player.markInputEnded("test")
            // More than 3200 bytes means silence was written after the speech.
            awaitMain("tail padded") { synchronized(heard) { heard.size() } > 3200 }
            // More speech in the same format continues the session, behind the padding.
            player.onReady(16000, 1, 2L)
            player.enqueuePcm(ByteArray(3200) { 3 }, 2L)
            player.markInputEnded("test")
            // The test expects writtenBytes to count only the two speech chunks, 2 × 3200 bytes.
            awaitMain("second speech written") { player.writtenBytes() == 6400L }
            // The device has played as many frames as speech was written, the padding among them.
            HeldHeadAudioTrack.playedFrames = 3200
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // 3200 frames is 6400 bytes of 16-bit mono; since padding is among them, part of the
            // second speech is still unplayed and the player must stay busy.
            assertEquals(0, idle)
            assertTrue(player.isBusy())
            // With no limit, every written frame counts as played, so exactly one idle call must
            // follow.
            HeldHeadAudioTrack.playedFrames = Int.MAX_VALUE
            awaitMain("player never went idle") { idle == 1 }
            player.release()
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun stopWhileTheApiPlayerIsBeingCreatedReleasesIt() {
        // Every MediaPlayer reports a 600-second duration, so playback cannot finish on its own
        // during the test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        var player: ShadowMediaPlayer? = null
        // Captures the shadow of whichever MediaPlayer the queue creates.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val scope = CoroutineScope(SupervisorJob())
        val queue = AudioQueueManager(context, scope)
        queue.enqueueApiAudio(Base64.getEncoder().encodeToString(ByteArray(64) { 1 }))
        shadowOf(Looper.getMainLooper()).idle()
        // The player is built on the main thread after this stop, and the stop must still win.
        queue.stopImmediate()
        val deadline = System.currentTimeMillis() + 3_000L
        // Polls until the player reaches END, the state after release, or until 3 s pass.
        while (player?.state != ShadowMediaPlayer.State.END && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertEquals(ShadowMediaPlayer.State.END, player?.state)
        assertFalse(queue.hasActiveOrPendingPlayback())
        // Cancels the queue's scope so its coroutines do not outlive the test.
        scope.cancel()
    }
}

/** A device that has played only [playedFrames] of what was written to it. */
@Implements(AudioTrack::class)
class HeldHeadAudioTrack : ShadowAudioTrack() {
    companion object {
        /**
         * Int.MAX_VALUE leaves the real head position in effect, because minOf picks the real one.
         */
        @Volatile var playedFrames = Int.MAX_VALUE
    }

    /**
     * Reports the smaller of the real head and the limit, so frames past playedFrames look
     * unplayed.
     */
    @Implementation
    override fun getPlaybackHeadPosition(): Int = minOf(super.getPlaybackHeadPosition(), playedFrames)
}
