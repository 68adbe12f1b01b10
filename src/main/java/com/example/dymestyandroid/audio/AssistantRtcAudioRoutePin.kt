/*
 * Keeps the RTC voice call's audio on a Bluetooth SCO link. Below API 31 it forces SCO on; on API
 * 31+ it selects the SCO communication device, falling back to forcing SCO on. The pinning and
 * re-assert paths all turn the speakerphone off first. Flags shared across calls record whether a
 * join-time pin is held, whether a communication device was set and whether output is locked. An
 * elapsed-realtime deadline tells callers when destructive re-asserts must be held back. The
 * expected order is pinBeforeJoin, an optional lock during the greeting, unlock once listening
 * starts, and release at teardown, which resets all of this state.
 */
package com.example.dymestyandroid.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import timber.log.Timber

/**
 * RTC 入麦路由：pin SCO，并在播报期间抑制破坏性 reassert。
 *
 * - 锁定期间（[lockOutputUntilListening]）只走软 hold SCO，不 speakerOn。
 * - 所有路径都先 setSpeakerphoneOn(false)。
 */
@Suppress("unused")
object AssistantRtcAudioRoutePin {

    private const val TAG = "AssistantRtcRoutePin"
    private const val REASSERT_MIN_INTERVAL_MS = 1_500L
    private const val DEFAULT_DESTRUCTIVE_SUPPRESS_MS = 5_000L
    private const val PLAYING_DESTRUCTIVE_SUPPRESS_MS = 12_000L
    /**
     * 400 ms polled every 50 ms gives pinBeforeJoin about eight checks of a half-open link before
     * it tears the link down.
     */
    private const val HALF_OPEN_WAIT_MS = 400L
    private const val HALF_OPEN_POLL_MS = 50L

    /**
     * Set only by pinBeforeJoin and cleared by release; together with the output lock it decides
     * whether softHoldScoOn is allowed to act.
     */
    @Volatile
    private var pinned = false

    /**
     * True only after setCommunicationDevice returned true, so clearCommunicationSco calls
     * clearCommunicationDevice only for a device this object set.
     */
    @Volatile
    private var communicationDevicePinned = false

    @Volatile
    private var lastReassertElapsed = 0L

    /** TTS 播回复时临时抑制 re-assert / stopBluetoothSco。 */
    @Volatile
    private var suppressDestructiveUntilElapsed = 0L

    /** 锁定期间：只走软 hold，不抢 speaker。 */
    @Volatile
    private var outputLockedUntilListening = false

    /** 诊断：可注入 reassert 决策钩子。 */
    @Volatile
    var reassertDecisionListener: ((String) -> Unit)? = null

    val isPinned: Boolean
        get() = pinned

    val isOutputLockedUntilListening: Boolean
        get() = outputLockedUntilListening

    /** 问候开始前：锁 SCO，禁止本窗口切 speaker / 破坏性 reassert。 */
    fun lockOutputUntilListening() {
        outputLockedUntilListening = true
        // A deadline far beyond any clock reading keeps suppression on until unlock or release
        // resets it to 0. suppressDestructiveReassert and clearDestructiveSuppress return early
        // while locked, so they cannot change it.
        suppressDestructiveUntilElapsed = Long.MAX_VALUE / 4
        Timber.tag(TAG).i("lockOutputUntilListening (soft-only until listening)")
    }

    /**
     * 开麦/关麦后解锁；[context] 非空时清除通信设备 pin（不关 SCO）。
     */
    fun unlockOutputAfterListening(context: Context? = null) {
        // When neither a lock nor a device pin is held this returns early, so a suppression window
        // started by suppressDestructiveReassert survives the call.
        if (!outputLockedUntilListening && !communicationDevicePinned) return
        outputLockedUntilListening = false
        suppressDestructiveUntilElapsed = 0L
        // With a null context the communication-device pin stays in place until
        // clearCommunicationSco or release removes it.
        if (context != null) {
            clearCommunicationSco(context)
        }
        Timber.tag(TAG).i("unlockOutputAfterListening")
    }

    /**
     * pin 通信设备到 TYPE_BLUETOOTH_SCO 并打开 SCO；低版本或无 SCO 设备时走软 hold。
     */
    fun pinCommunicationSco(context: Context): Boolean {
        val app = context.applicationContext
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.isSpeakerphoneOn = false
        if (audio.mode != AudioManager.MODE_IN_COMMUNICATION) {
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        // Below API 31 there is no communication-device API. The result is whatever softHoldScoOn
        // returns, which is false unless a lock or a pin is held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return softHoldScoOn(app)
        }
        return try {
            val sco = audio.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            // With no SCO device listed it still applies the soft hold, but reports the platform's
            // scoOn state rather than the soft hold's own result.
            if (sco == null) {
                Timber.tag(TAG).w("pinCommunicationSco: no TYPE_BLUETOOTH_SCO in available devices")
                softHoldScoOn(app)
                return audio.isBluetoothScoOn
            }
            val ok = audio.setCommunicationDevice(sco)
            communicationDevicePinned = ok
            // 行为 pin 不关 SCO；setMode 已在上方设好
            audio.setBluetoothScoOn(true)
            // Starts SCO only when the controller reports the link inactive, so an active link is
            // not restarted; a failure to start is ignored.
            if (!BluetoothScoController.isActive()) {
                runCatching { audio.startBluetoothSco() }
            }
            Timber.tag(TAG).i(
                "%s",
                "pinCommunicationSco ok=$ok scoOn=${audio.isBluetoothScoOn} " +
                    "device=${sco.productName}",
            )
            // Both conditions are needed: for example, ok=true while the link is still connecting
            // and scoOn is false yields false.
            ok && audio.isBluetoothScoOn
        } catch (e: Throwable) {
            Timber.tag(TAG).w("pinCommunicationSco failed: ${e.message}")
            false
        }
    }

    fun clearCommunicationSco(context: Context) {
        // The flag is reset before the version check, so repeated calls do nothing and older
        // platforms only drop the flag.
        if (!communicationDevicePinned) return
        communicationDevicePinned = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            val audio = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audio.clearCommunicationDevice()
            Timber.tag(TAG).i("clearCommunicationSco")
        } catch (e: Throwable) {
            Timber.tag(TAG).w("clearCommunicationSco failed: ${e.message}")
        }
    }

    /**
     * pin 失败时的软保底：setBluetoothScoOn(true)，必要时 startBluetoothSco，**不** stopBluetoothSco。
     * lock 期间只走本路径，不 speakerOn。
     */
    fun softHoldScoOn(context: Context): Boolean {
        // Outside a lock and without a join-time pin it returns false without touching audio
        // routing.
        if (!outputLockedUntilListening && !pinned) return false
        val app = context.applicationContext
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.isSpeakerphoneOn = false
        // On API 31+ a true scoOn counts only if this object also holds the communication-device
        // pin; below 31, scoOn alone is enough.
        if (audio.isBluetoothScoOn &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || communicationDevicePinned)
        ) {
            return true
        }
        // 平台回调仍 scoOn=false 时，补跑一次平台 pin（仅已存在 TYPE_BLUETOOTH_SCO 时才有效）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            audio.availableCommunicationDevices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        ) {
            if (pinCommunicationSco(app)) return true
        }
        // Forced path: it ensures communication mode, starts SCO if the controller says it is
        // inactive, and sets scoOn. It returns the reported state, which can still be false while
        // the link connects.
        return try {
            if (audio.mode != AudioManager.MODE_IN_COMMUNICATION) {
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
            }
            if (!BluetoothScoController.isActive()) {
                audio.startBluetoothSco()
            }
            audio.setBluetoothScoOn(true)
            Timber.tag(TAG).i(
                "%s",
                "softHoldScoOn forced scoOn=true scoActive=${BluetoothScoController.isActive()} " +
                    "locked=$outputLockedUntilListening",
            )
            audio.isBluetoothScoOn
        } catch (e: Throwable) {
            Timber.tag(TAG).w("softHoldScoOn failed: ${e.message}")
            false
        }
    }

    /**
     * Only observes and changes nothing. It samples scoOn every 50 ms and succeeds once scoOn has
     * stayed true for stableMs; any false sample restarts the count. With the defaults, if scoOn
     * is true from 0 to 300 ms and again from 400 ms, it succeeds at about 900 ms. On timeout it
     * returns the current instantaneous state, which may be true without having been stable.
     */
    suspend fun awaitScoOnStable(
        context: Context,
        stableMs: Long = 500L,
        timeoutMs: Long = 2_500L,
    ): Boolean {
        val audio = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        var scoOnSince = -1L
        while (SystemClock.elapsedRealtime() < deadline) {
            if (audio.isBluetoothScoOn) {
                val now = SystemClock.elapsedRealtime()
                if (scoOnSince < 0L) scoOnSince = now
                if (now - scoOnSince >= stableMs) {
                    Timber.tag(TAG).i("awaitScoOnStable OK (observe) held=${now - scoOnSince}ms")
                    return true
                }
            } else {
                scoOnSince = -1L
            }
            kotlinx.coroutines.delay(50)
        }
        Timber.tag(TAG).w("awaitScoOnStable TIMEOUT (observe) scoOn=${audio.isBluetoothScoOn}")
        return audio.isBluetoothScoOn
    }

    fun suppressDestructiveReassert(durationMs: Long = DEFAULT_DESTRUCTIVE_SUPPRESS_MS) {
        // Ignored while locked, because the lock already holds a maximal deadline.
        if (outputLockedUntilListening) return
        val until = SystemClock.elapsedRealtime() + durationMs.coerceAtLeast(0L)
        // Only ever extends the window: with 10 s left, a 5 s request keeps the 10 s deadline.
        // Negative durations count as 0.
        if (until > suppressDestructiveUntilElapsed) {
            suppressDestructiveUntilElapsed = until
        }
        Timber.tag(TAG).d("suppressDestructiveReassert for ${durationMs}ms")
    }

    fun suppressDestructiveWhilePlaying(durationMs: Long = PLAYING_DESTRUCTIVE_SUPPRESS_MS) {
        suppressDestructiveReassert(durationMs)
    }

    fun clearDestructiveSuppress() {
        if (outputLockedUntilListening) return
        suppressDestructiveUntilElapsed = 0L
    }

    fun isDestructiveReassertSuppressed(): Boolean =
        outputLockedUntilListening ||
            SystemClock.elapsedRealtime() < suppressDestructiveUntilElapsed

    /**
     * While locked it reports the lock sentinel; otherwise the value falls to 0 once the deadline
     * has passed.
     */
    fun destructiveSuppressRemainingMs(): Long =
        when {
            outputLockedUntilListening -> Long.MAX_VALUE / 4
            else -> (suppressDestructiveUntilElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        }

    suspend fun pinBeforeJoin(context: Context): Boolean {
        val app = context.applicationContext
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.isSpeakerphoneOn = false
        // Waits out any controller cooldown before it inspects or starts the link.
        BluetoothScoController.awaitCooldownIfNeeded()

        // An SCO link that is already on is reused as the pin without starting anything.
        if (audio.isBluetoothScoOn) {
            pinned = true
            lastReassertElapsed = 0L
            Timber.tag(TAG).d("pinBeforeJoin reuse real SCO (isBluetoothScoOn=true)")
            return true
        }

        // Half-open means the controller reports SCO active while the platform does not yet report
        // scoOn. If it stays so for the whole wait, the link is stopped and the cooldown is waited
        // out before a fresh start. A failed stop is only logged.
        if (BluetoothScoController.isActive()) {
            Timber.tag(TAG).d("%s", "pinBeforeJoin half-open scoActive without scoOn → wait up to ${HALF_OPEN_WAIT_MS}ms")
            val deadline = SystemClock.elapsedRealtime() + HALF_OPEN_WAIT_MS
            while (SystemClock.elapsedRealtime() < deadline) {
                if (audio.isBluetoothScoOn) {
                    pinned = true
                    lastReassertElapsed = 0L
                    audio.isSpeakerphoneOn = false
                    Timber.tag(TAG).d(
                        "%s",
                        "pinBeforeJoin reuse after short wait scoOn=true scoDev=${BluetoothScoController.hasScoAudioDevice(audio)}",
                    )
                    return true
                }
                kotlinx.coroutines.delay(HALF_OPEN_POLL_MS)
            }
            Timber.tag(TAG).w("pinBeforeJoin half-open timed out → stopHard → cooldown → await")
            runCatching { BluetoothScoController.stopHard(app) }
                .onFailure { Timber.tag(TAG).w("pinBeforeJoin stopHard failed: ${it.message}") }
            BluetoothScoController.awaitCooldownIfNeeded()
        }

        // When the controller refuses to start, any earlier pin is dropped and the join is
        // reported as not ready.
        if (!BluetoothScoController.canStart()) {
            pinned = false
            Timber.tag(TAG).w("pinBeforeJoin blocked: SCO circuit breaker")
            return false
        }

        val ok = BluetoothScoController.startAndAwaitReady(app)
        // scoOn 或 SCO 音频设备任一存在即视为就绪
        val scoOn = audio.isBluetoothScoOn
        val scoDev = BluetoothScoController.hasScoAudioDevice(audio)
        // For example, ok=true, scoOn=false and an SCO audio device present still count as ready
        // and set the pin.
        val ready = ok && (scoOn || scoDev)
        pinned = ready
        if (ready) {
            lastReassertElapsed = 0L
            audio.isSpeakerphoneOn = false
            Timber.tag(TAG).d("pinBeforeJoin SCO ready (awaited) scoOn=$scoOn scoDev=$scoDev")
        } else {
            Timber.tag(TAG).w("%s", "pinBeforeJoin SCO await failed/half-open ok=$ok scoOn=$scoOn scoDev=$scoDev")
        }
        return ready
    }

    /**
     * Mirrors pinBeforeJoin's readiness rule: scoOn alone is enough; otherwise a held pin plus a
     * present SCO audio device is needed.
     */
    fun scoReadyForJoin(am: AudioManager): Boolean {
        if (am.isBluetoothScoOn) return true
        return pinned && BluetoothScoController.hasScoAudioDevice(am)
    }

    /**
     * Does not read pinned or touch SCO. It only turns the speakerphone off and reports the
     * decision.
     */
    suspend fun reassertIfPinned(context: Context) {
        val audio = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.isSpeakerphoneOn = false
        Timber.tag(TAG).i("reassertIfPinned → speakerOff only (no SCO switch)")
        notifyReassertDecision("speaker_off_only_no_sco")
    }

    private fun notifyReassertDecision(decision: String) {
        // The hint and fix fields switch to the destructive wording only for decisions containing
        // "stopHard"; the decision sent from this object does not contain it.
        reassertDecisionListener?.invoke(decision) ?: run {
            Timber.tag("VoiceRtc").i(
                "%s",
                "\u2605GREETING_AUDIO | REASSERT | decision=$decision | hint=${
                    if (decision.contains("stopHard")) "destructive_sco_rebuild" else "soft_reassert"
                } | fix=${
                    if (decision.contains("stopHard")) {
                        "问候播报中应 suppressDestructive；半开禁止 stopHard"
                    } else {
                        "-"
                    }
                }",
            )
        }
    }

    fun release(context: Context) {
        // Does nothing when nothing is held. Otherwise it resets the pin, the lock and the
        // suppression window, and clears the device pin without stopping SCO.
        if (!pinned && !outputLockedUntilListening && !communicationDevicePinned) return
        pinned = false
        lastReassertElapsed = 0L
        suppressDestructiveUntilElapsed = 0L
        outputLockedUntilListening = false
        clearCommunicationSco(context)
        Timber.tag(TAG).d("release pin cleared")
    }
}
