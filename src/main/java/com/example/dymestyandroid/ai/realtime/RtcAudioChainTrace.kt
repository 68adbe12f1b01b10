/*
 * Polls the Android audio system once a second and writes what it sees to VoiceRtcDiag. start
 * launches a loop on the caller's scope that builds a one-line text snapshot with readSnapshot and
 * logs it through event when it changes or goes stale. The same loop separately reports when the
 * silenced state of active recordings flips. stop cancels that loop, and start does nothing while
 * a loop is still held. Every query goes through read, so one failing call yields an unavailable
 * field instead of aborting the whole snapshot.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import com.example.dymestyandroid.audio.AssistantAudioRouteSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Ground-truth snapshot of the audio chain the OS actually observes (not what we requested). */
class RtcAudioChainTrace(context: Context) {
    /**
     * Taken from the application context, so the manager is not tied to the lifetime of the
     * context passed in.
     */
    private val manager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Non-null while a polling loop is held; start checks it to avoid a second loop, and stop
     * clears it so start can run again.
     */
    private var job: Job? = null

    /**
     * Each line carries this instance's id, the elapsed-realtime clock and the time since
     * construction; a call 1500 ms after construction gives dtMs=1500.
     */
    fun event(stage: String, detail: String = "") {
        val mono = SystemClock.elapsedRealtime()
        VoiceRtcDiag.i(
            "VoiceRtc",
            "AUDIO_CHAIN id=$id monoMs=$mono dtMs=${mono - startedAt} " +
                "thread=${Thread.currentThread().name} stage=$stage $detail",
        )
    }

    fun start(scope: CoroutineScope) {
        if (job != null) return
        job = scope.launch {
            // last starts null, so the first pass always logs with changed=true. After that, a
            // snapshot is logged only when its text differs or 5000 ms have passed, so with the
            // one-second delay an unchanged state repeats about every fifth pass.
            var last: String? = null
            var lastAt = 0L
            // Null at first, so the first silenced reading, true or false, is always reported.
            var lastSilenced: Boolean? = null
            while (isActive) {
                val snapshot = readSnapshot()
                val now = SystemClock.elapsedRealtime()
                if (snapshot != last || now - lastAt >= 5000) {
                    event("android_snapshot", "changed=${snapshot != last} $snapshot")
                    last = snapshot
                    lastAt = now
                }
                // The OS temporarily silencing a recording client; this is not a
                // permission revoke.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // A query that throws counts as not silenced.
                    val silenced = runCatching {
                        manager.activeRecordingConfigurations.any { it.isClientSilenced }
                    }.getOrDefault(false)
                    if (silenced != lastSilenced) {
                        VoiceRtcDiag.key(
                            "VoiceRtc",
                            "MIC_CLIENT_SILENCED was=$lastSilenced now=$silenced " +
                                "(OS temp silence; not permission revoke)",
                        )
                        lastSilenced = silenced
                    }
                }
                delay(1_000)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Hex of the identity hash, so lines from different instances can be told apart.
     */
    private val id = Integer.toHexString(System.identityHashCode(this))

    /**
     * Set once at construction; stopping and restarting does not reset it, so dtMs keeps counting
     * from creation.
     */
    private val startedAt = SystemClock.elapsedRealtime()

    private fun device(info: AudioDeviceInfo?): String =
        info?.let { "id=${it.id}/type=${it.type}" } ?: "unavailable"

    private fun format(value: AudioFormat): String =
        "${value.sampleRate}Hz/${value.channelCount}ch/enc=${value.encoding}"

    /**
     * Runs block and formats its result as field=value. Any exception becomes
     * field=unavailable(ExceptionSimpleName), so the remaining fields are still read.
     */
    private fun read(field: String, block: () -> Any?): String =
        runCatching { "$field=${block()}" }.getOrElse { throwable ->
            "$field=unavailable(${throwable.javaClass.simpleName})"
        }

    /**
     * Fields are joined with single spaces into one string, which start compares whole to detect a
     * change.
     */
    private fun readSnapshot(): String = buildList {
        add(read("mode") { manager.mode })
        // SCO connection state as observed by the route snapshot, with the age of
        // that observation.
        val sco = AssistantAudioRouteSnapshot.state.connection
        add(
            "scoObserved=$sco scoAgeMs=${AssistantAudioRouteSnapshot.state.observationAgeMs()}",
        )
        add(read("speaker") { manager.isSpeakerphoneOn })
        add(
            read("callVolume") {
                "${manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)}/" +
                    manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            },
        )
        add(
            read("musicVolume") {
                "${manager.getStreamVolume(AudioManager.STREAM_MUSIC)}/" +
                    manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            },
        )
        // communicationDevice exists only from API S, so this field is absent on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(
                read("selectedCommunicationDevice") {
                    device(manager.communicationDevice)
                },
            )
        }
        add(
            read("availableOutput") {
                manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).joinToString(";", "[", "]") {
                    "${device(it)}/supportedHz=${it.sampleRates.joinToString(",")}" +
                        "/supportedCh=${it.channelCounts.joinToString(",")}"
                }
            },
        )
        add(
            read("visibleRecordings") {
                // The silenced flag is appended only on API Q and later; older devices get an
                // empty suffix.
                manager.activeRecordingConfigurations.joinToString(";", "[", "]") {
                    "session=${it.clientAudioSessionId}/source=${it.clientAudioSource}" +
                        "/device=${device(it.audioDevice)}" +
                        "/client=${format(it.clientFormat)}/deviceFormat=${format(it.format)}" +
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            "/silenced=${it.isClientSilenced}"
                        } else {
                            ""
                        }
                }
            },
        )
        add(
            read("visiblePlaybacks") {
                manager.activePlaybackConfigurations.joinToString(";", "[", "]") {
                    "usage=${it.audioAttributes.usage}/content=${it.audioAttributes.contentType}"
                }
            },
        )
    }.joinToString(" ")
}
