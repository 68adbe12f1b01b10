/*
 * Tracks Bluetooth SCO audio connection state by listening for SCO state broadcasts and audio
 * device removal callbacks, and publishes each observation as an immutable State snapshot plus an
 * optional listener call. start() advances a generation counter under the lock, then registers
 * both observers on an IO coroutine. Every update carries the generation it was created under and
 * is dropped if stop() or a later start() has moved it on. stop() advances the generation, clears
 * state and listener, and runs any stored teardown closure on the same scope.
 */
package com.example.dymestyandroid.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

object AssistantAudioRouteSnapshot {

    /**
     * UNKNOWN is what every reset State reports until the first accepted event.
     */
    enum class Connection { UNKNOWN, CONNECTING, CONNECTED, DISCONNECTED }

    data class State(
        val connection: Connection = Connection.UNKNOWN,
        val source: String = "none",
        val eventAt: Long = 0L,
        val initialSticky: Boolean = false
    ) {
        val scoOn: Boolean get() = connection == Connection.CONNECTED
        /**
         * mode and speakerOn are never observed here and always report null.
         */
        val mode: Int? get() = null
        val speakerOn: Boolean? get() = null
        /**
         * Returns -1 for a reset State with no event; otherwise the elapsed time on the
         * elapsedRealtime clock, e.g. now 5000 and eventAt 3200 gives 1800.
         */
        fun observationAgeMs(now: Long = SystemClock.elapsedRealtime()): Long =
            if (eventAt == 0L) -1L else now - eventAt
    }

    @Volatile
    var state: State = State()
        private set

    /**
     * Monotonic registration generation. Broadcasts whose captured generation does
     * not match the current one are discarded — this closes the stop()/late-update
     * race where a receiver posted by a previous register cycle could otherwise
     * overwrite state written by the current cycle.
     */
    private var generation: Long = 0L
    /**
     * Guards generation, the listener, the stored teardown and every write to state.
     */
    private val lock = Any()
    private var onConnectionChanged: ((State) -> Unit)? = null
    private var unregister: (() -> Unit)? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The generation check and the write share one lock section, so a callback from an older cycle
     * cannot land after a reset. The listener is also invoked inside the lock, so it holds up
     * start, stop and other updates until it returns.
     */
    private fun update(g: Long, next: State) {
        synchronized(lock) {
            if (g != generation) return
            state = next
            Timber.tag("AudioDebug").d(
                "SCO_STATE_EVENT state=${next.connection} source=${next.source} initialSticky=${next.initialSticky} gen=$g diagnostic_only=true"
            )
            onConnectionChanged?.invoke(next)
        }
    }

    @Synchronized
    fun start(context: Context, onChanged: ((State) -> Unit)? = null) {
        // Schedules teardown of any previous cycle before a new generation is taken.
        stop()
        val applicationContext = context.applicationContext
        val gen = synchronized(lock) {
            generation += 1
            state = State()
            onConnectionChanged = onChanged
            generation
        }

        // Registration finishes asynchronously, so state can stay UNKNOWN for a while after
        // start() returns.
        scope.launch {
            val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Device callbacks are delivered on the main thread.
            val observerHandler = Handler(Looper.getMainLooper())

            val scoReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    val action = intent?.action ?: return
                    if (action != AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) return

                    // Missing or unrecognised state extras fall to else and return, so they never
                    // produce an update.
                    val connection = when (
                        intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                    ) {
                        AudioManager.SCO_AUDIO_STATE_CONNECTED -> Connection.CONNECTED
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> Connection.DISCONNECTED
                        AudioManager.SCO_AUDIO_STATE_CONNECTING -> Connection.CONNECTING
                        else -> return
                    }

                    update(
                        gen,
                        State(
                            connection = connection,
                            source = "sco_broadcast",
                            eventAt = SystemClock.elapsedRealtime(),
                            initialSticky = isInitialStickyBroadcast
                        )
                    )
                }
            }

            // Track every currently known SCO output so per-device removal can never
            // report a disconnect while another SCO device is still present.
            val scoDevices = LinkedHashSet<Int>()
            // Added devices only feed the set; a CONNECTED state comes only from the broadcast.
            val deviceCallback = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                    scoDevices.addAll(addedDevices
                        .filter { it.isSink && it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                        .map { it.id })
                }

                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                    val scoRemoved = removedDevices.any { it.isSink && it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    // With SCO ids {7, 9}, removing 7 leaves {9} and emits nothing. Removing 9
                    // then empties the set and emits DISCONNECTED.
                    scoDevices.removeAll(removedDevices.map { it.id }.toSet())
                    if (scoRemoved && scoDevices.isEmpty()) {
                        update(
                            gen,
                            State(
                                connection = Connection.DISCONNECTED,
                                source = "device_removed",
                                eventAt = SystemClock.elapsedRealtime(),
                                initialSticky = false
                            )
                        )
                    }
                }
            }

            // These flags make teardown unregister only what actually registered; failures during
            // unregistering are swallowed.
            var receiverRegistered = false
            var callbackRegistered = false
            fun performUnregister() {
                if (receiverRegistered) runCatching { applicationContext.unregisterReceiver(scoReceiver) }
                if (callbackRegistered) runCatching { audioManager.unregisterAudioDeviceCallback(deviceCallback) }
            }

            runCatching {
                val filter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                // From API 33 the receiver is registered as not exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    applicationContext.registerReceiver(scoReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    applicationContext.registerReceiver(scoReceiver, filter)
                }
                receiverRegistered = true
            }.onFailure {
                Timber.tag("AudioDebug").w("SCO receiver registration failed: ${it.javaClass.simpleName}")
            }

            runCatching {
                audioManager.registerAudioDeviceCallback(deviceCallback, observerHandler)
                callbackRegistered = true
            }.onFailure {
                Timber.tag("AudioDebug").w("Audio device observer registration failed: ${it.javaClass.simpleName}")
            }

            // Commit the teardown only if this generation is still current; a stop()
            // that won the lock race supersedes us and we tear down immediately.
            val stale = synchronized(lock) {
                if (gen != generation) true else { unregister = ::performUnregister; false }
            }
            if (stale) performUnregister()
        }
    }

    /**
     * The generation bump invalidates pending callbacks and any start coroutine that has not yet
     * committed its teardown. That coroutine then tears itself down when it finds its generation
     * stale.
     */
    @Synchronized
    fun stop() {
        val pending = synchronized(lock) {
            generation += 1
            onConnectionChanged = null
            state = State()
            unregister.also { unregister = null }
        }
        // Teardown runs on the IO scope rather than on the caller's thread.
        if (pending != null) scope.launch { pending() }
    }
}
