/*
 * Tracks the Bluetooth SCO audio link state reported by the system against whether the voice
 * session has declared that it wants the link held, and logs each gain, loss and error. install
 * registers a receiver for SCO state broadcasts on its first call and seeds the last known state
 * from AudioManager; session code calls markIntendedHold to flip the intent flag. Both flags are
 * volatile because they are written by callers and read on the receiver's thread. Every transition
 * line also carries SessionEnvObserver's active-session summary.
 */
package com.example.dymestyandroid.logging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * Logs bluetooth SCO ownership. Observes (no mitigation):
 *  - [markIntendedHold] : whether we (the voice session) asked for the hold
 *  - system SCO state   : ACTION_SCO_AUDIO_STATE_UPDATED
 */
object ScoOwnershipMonitor {
    private const val TAG = "ScoOwnership"

    /**
     * Written by markIntendedHold and read by the broadcast receiver.
     */
    @Volatile
    private var intendedHold: Boolean = false

    /**
     * Stays null until install seeds it or a broadcast arrives; a null prev never equals a
     * Boolean, so the first reported state is always logged.
     */
    @Volatile
    private var lastSystemConnected: Boolean? = null

    private val installed = AtomicBoolean(false)

    fun install(context: Context) {
        // compareAndSet lets only the first of any repeated or concurrent calls register a
        // receiver.
        if (!installed.compareAndSet(false, true)) return
        val appCtx = context.applicationContext
        val audioManager = appCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                if (intent?.action != AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) return
                // If the extra is missing, the broadcast counts as disconnected.
                val state = intent.getIntExtra(
                    AudioManager.EXTRA_SCO_AUDIO_STATE,
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                )
                // Any other state value leaves lastSystemConnected unchanged and logs nothing.
                when (state) {
                    AudioManager.SCO_AUDIO_STATE_CONNECTED -> onSystemConnected(true)
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> onSystemConnected(false)
                    AudioManager.SCO_AUDIO_STATE_ERROR -> {
                        // An SCO error is recorded as disconnected.
                        Timber.tag(TAG).w(
                            "ERROR intendedHold=%s active=%s",
                            intendedHold,
                            SessionEnvObserver.activeSummary()
                        )
                        // Unlike onSystemConnected, this is logged as LOST on every error while a
                        // hold is intended, even if the link was already down.
                        if (intendedHold) {
                            Timber.tag(TAG).w("LOST reason=error active=%s", SessionEnvObserver.activeSummary())
                        }
                        // Set directly rather than through onSystemConnected, so a DISCONNECTED
                        // broadcast that follows is seen as no change and is not logged.
                        lastSystemConnected = false
                    }
                }
            }
        }
        val filter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        // From Android 13 an export flag can be passed; NOT_EXPORTED stops other apps from sending
        // to this receiver, while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appCtx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appCtx.registerReceiver(receiver, filter)
        }
        // Seeded after registration; if the read throws, the link is assumed off.
        lastSystemConnected = runCatching { audioManager.isBluetoothScoOn }.getOrDefault(false)
        Timber.tag(TAG).i("installed scoOn=%s intendedHold=%s", lastSystemConnected, intendedHold)
    }

    /**
     * The reason appears only in the log, and marking the same value again logs nothing.
     */
    fun markIntendedHold(hold: Boolean, reason: String = "") {
        val prev = intendedHold
        intendedHold = hold
        if (prev != hold) {
            Timber.tag(TAG).i(
                "intentHold %s->%s reason=%s active=%s",
                prev,
                hold,
                reason,
                SessionEnvObserver.activeSummary()
            )
        }
    }

    /**
     * SCO state transition reported by the system; logged only when it
     * differs from the last known state.
     */
    private fun onSystemConnected(connected: Boolean) {
        // Example: prev=false, connected=true, intendedHold=false gives "GAINED intendedHold=false
        // (external/warm)".
        val prev = lastSystemConnected
        lastSystemConnected = connected
        if (prev == connected) return
        val active = SessionEnvObserver.activeSummary()
        when {
            connected && intendedHold -> Timber.tag(TAG).i("GAINED intendedHold=true active=%s", active)
            connected && !intendedHold -> Timber.tag(TAG).i("GAINED intendedHold=false (external/warm) active=%s", active)
            !connected && intendedHold -> Timber.tag(TAG).w("LOST intendedHold=true active=%s", active)
            else -> Timber.tag(TAG).i("DISCONNECTED intendedHold=false active=%s", active)
        }
    }
}
