/*
 * Drives AgoraRtcEngineFacade through a call under Robolectric. A sine tone fed into
 * ShadowAudioRecord plays the microphone, and each test builds a Listener whose callbacks release
 * CountDownLatches that the test thread waits on for up to five seconds. The first test grants
 * RECORD_AUDIO, joins, and waits for a loud, voiced level report. It then sends a data message,
 * gates the capture, waits for a silent report and leaves. The second test joins with neither the
 * permission nor an audio source.
 */
package com.example.dymestyandroid.ai.realtime

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The realtime call's RTC side on the Agora stand-in (stubs/android io.agora.rtc2): the facade joins
 * the channel the backend issued, the microphone reaches the local level/VAD the call UI shows, the
 * capture gate silences it, and leaveAndRelease leaves cleanly.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgoraRtcEngineFacadeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The audio source is set through a static ShadowAudioRecord call, so it is cleared after
     * every test. Otherwise the tone would feed the next test's microphone.
     */
    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    /** A 3000-amplitude tone stands for a voice at the microphone. */
    private fun speakIntoMicrophone() {
        // phase lives outside the source, so the sine continues across reads instead of restarting
        // with each buffer.
        var phase = 0.0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                var i = offsetInBytes
                // Only whole two-byte samples are written; the loop stops once fewer than two
                // bytes of the requested range remain.
                while (i + 1 < offsetInBytes + sizeInBytes) {
                    val sample = (3000 * sin(phase)).toInt()
                    phase += 0.1
                    // Each sample is 16-bit little-endian: the low byte comes first, then the high
                    // byte from the right shift by 8. A sample of 3000 is written as 0xB8, then
                    // 0x0B.
                    audioData[i] = sample.toByte()
                    audioData[i + 1] = (sample shr 8).toByte()
                    i += 2
                }
                // Reports the whole requested size as read.
                return sizeInBytes
            }
        })
    }

    @Test
    fun joinsIssuedChannelReportsMicrophoneAndLeaves() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        speakIntoMicrophone()
        val joined = CountDownLatch(1)
        val speaking = CountDownLatch(1)
        val silent = CountDownLatch(1)
        // These are plain vars written on the callback thread. Reading them after joined.await is
        // ordered by the latch's countDown/await pairing.
        var joinedChannel = ""
        var joinedUid = 0
        // Atomic because the test thread sets it while the level callback reads it on another
        // thread.
        val gated = AtomicBoolean(false)
        val listener = object : AgoraRtcEngineFacade.Listener {
            override fun onJoinedChannel(channel: String, uid: Int, elapsed: Int) {
                joinedChannel = channel
                joinedUid = uid
                joined.countDown()
            }
            override fun onUserJoined(uid: Int) {}
            override fun onTokenPrivilegeWillExpire(token: String?) {}
            override fun onConnectionStateChanged(state: Int, reason: Int) {}
            override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int) {}
            override fun onAudioRouteChanged(routing: Int) {}
            override fun onDataStreamMessage(uid: Int, data: ByteArray) {}
            override fun onError(err: Int) {}
            override fun onLocalAudioVolume(volume: Int, vad: Int) {
                // Before the gate, only a level of at least 20 with vad 1 counts as the voice.
                // After it, only level 0 with vad 0 counts as silence. Reports matching neither
                // condition, such as a loud one arriving just after gated is set, are ignored.
                if (!gated.get() && volume >= 20 && vad == 1) speaking.countDown()
                if (gated.get() && volume == 0 && vad == 0) silent.countDown()
            }
        }
        val facade = AgoraRtcEngineFacade(app, listener)
        facade.initialize("stub-agora-app")
        facade.join("voice_vs_1", "rtc-token", userUid = 1001, agentUid = 91002, publishMic = true, micMuted = false)

        assertTrue("joined", joined.await(5, TimeUnit.SECONDS))
        assertEquals("voice_vs_1", joinedChannel)
        assertEquals(1001, joinedUid)
        // isJoined must already be true once onJoinedChannel has fired.
        assertTrue(facade.isJoined)
        assertTrue("local voice reported", speaking.await(5, TimeUnit.SECONDS))
        assertTrue(facade.sendDataMessage("""{"type":"ping"}"""))

        // The capture gate zeroes the recorded frames, so nothing audible is sent.
        gated.set(true)
        // gated was set on the line before, so a silent report counts only once the test has asked
        // for the gate.
        facade.setRecordFrameMuted(true)
        assertTrue("gated microphone reads silent", silent.await(5, TimeUnit.SECONDS))

        facade.leaveAndRelease()
        assertFalse(facade.isJoined)
        // After leaveAndRelease, the same data message that succeeded while joined returns false.
        assertFalse(facade.sendDataMessage("""{"type":"ping"}"""))
    }

    @Test
    fun joinWithoutMicrophonePermissionStillJoins() {
        // No grantPermissions and no audio source here: the join must succeed on its own.
        val joined = CountDownLatch(1)
        val listener = object : AgoraRtcEngineFacade.Listener {
            // Only the join is awaited. onLocalAudioVolume is not overridden, so the Listener's
            // own body for it runs.
            override fun onJoinedChannel(channel: String, uid: Int, elapsed: Int) = joined.countDown()
            override fun onUserJoined(uid: Int) {}
            override fun onTokenPrivilegeWillExpire(token: String?) {}
            override fun onConnectionStateChanged(state: Int, reason: Int) {}
            override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int) {}
            override fun onAudioRouteChanged(routing: Int) {}
            override fun onDataStreamMessage(uid: Int, data: ByteArray) {}
            override fun onError(err: Int) {}
        }
        val facade = AgoraRtcEngineFacade(app, listener)
        facade.initialize("stub-agora-app")
        // publishMic and micMuted are left to join's default values.
        facade.join("voice_vs_2", "rtc-token", userUid = 1003, agentUid = 91004)
        assertTrue(joined.await(5, TimeUnit.SECONDS))
        facade.leaveAndRelease()
    }
}
