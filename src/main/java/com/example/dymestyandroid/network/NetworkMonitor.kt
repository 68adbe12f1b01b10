/*
 * Tracks whether the device's default network offers internet access and publishes the result as a
 * NetworkQuality StateFlow, plus a signal each time it goes from Offline to online. start
 * registers a default-network callback once. After that, every callback, refreshQuality call and
 * app foregrounding reads the capabilities into the volatile flags and passes through
 * publishQuality, which ignores unchanged values. Only Offline and Good are ever produced. Metered
 * and Data Saver states are recorded and logged but never change the quality. evaluate reads the
 * same system state without touching the flows or flags.
 */
package com.example.dymestyandroid.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * Reachability via [ConnectivityManager] + [ProcessLifecycleOwner].
 *
 * - Observes default network; updates [quality] (GOOD / OFFLINE only).
 * - Expensive network / low-data-mode / background-restricted are logged but not mapped to WEAK.
 */
object NetworkMonitor {
    private const val TAG = "Reachability"

    /**
     * Starts as Offline, so the first Good published by start counts as an Offline-to-online
     * transition and fires becameAvailable.
     */
    private val _quality = MutableStateFlow(NetworkQuality.Offline)
    val quality: StateFlow<NetworkQuality> = _quality.asStateFlow()

    /**
     * There is no replay, so signals sent before anyone collects are lost. The one-slot buffer
     * lets tryEmit from callback threads succeed while a collector is still handling the previous
     * signal.
     */
    private val _becameAvailable = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val becameAvailable: SharedFlow<Unit> = _becameAvailable.asSharedFlow()

    /** Raw system signal: default network has [NetworkCapabilities.NET_CAPABILITY_INTERNET]. */
    @Volatile
    var isReachable: Boolean = false
        private set

    @Volatile
    private var started = false

    /**
     * Set only in start. onSystemNetworkChanged and the lifecycle observer do nothing while it is
     * null.
     */
    private var connectivityManager: ConnectivityManager? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Volatile
    private var isExpensive = false

    @Volatile
    private var isConstrained = false

    val isStarted: Boolean get() = started

    fun start(context: Context) {
        // started becomes true only after registration succeeds, so a failed registration lets a
        // later call try again.
        if (started) return

        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = cm

        // Reads the state before registering so quality is correct before the first callback
        // arrives. The duplicate Good that onAvailable then computes is dropped by publishQuality.
        syncSystemCapabilities(cm)
        publishQuality(computeRawQuality())

        Timber.tag(TAG).d("start quality=${_quality.value}")

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onSystemNetworkChanged(reason = "onAvailable")
            }

            override fun onLost(network: Network) {
                onSystemNetworkChanged(reason = "onLost")
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                onSystemNetworkChanged(reason = "onCapabilitiesChanged", caps = networkCapabilities)
            }
        }
        callback = cb

        runCatching {
            cm.registerDefaultNetworkCallback(cb)
            // Skipped if registerDefaultNetworkCallback throws, because runCatching jumps straight
            // to onFailure.
            started = true
            // Lifecycle observers must be added on the main thread, and start may be called from
            // any thread.
            mainHandler.post {
                ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
            }
        }.onFailure {
            Timber.tag(TAG).w("registerNetworkCallback failed: ${it.message}")
        }
    }

    /** Snapshot without a running monitor. */
    fun evaluate(context: Context): NetworkQuality {
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return evaluate(cm)
    }

    fun evaluate(cm: ConnectivityManager): NetworkQuality {
        return try {
            // Any missing piece yields Offline. For example, an active network whose capabilities
            // lack NET_CAPABILITY_INTERNET returns Offline.
            val activeNetwork = cm.activeNetwork ?: return NetworkQuality.Offline
            val caps = cm.getNetworkCapabilities(activeNetwork) ?: return NetworkQuality.Offline
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return NetworkQuality.Offline
            }
            NetworkQuality.Good
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "evaluate failed")
            NetworkQuality.Offline
        }
    }

    /** Re-evaluate quality from system state. */
    fun refreshQuality(context: Context): NetworkQuality {
        // Before start this only returns a snapshot; quality and the flags are left untouched.
        if (!started) return evaluate(context)

        val cm = connectivityManager
            ?: context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        syncSystemCapabilities(cm)
        publishQuality(computeRawQuality())
        return _quality.value
    }

    internal fun onSystemNetworkChanged(reason: String, caps: NetworkCapabilities? = null) {
        val cm = connectivityManager ?: return
        // onCapabilitiesChanged already supplies the default network's capabilities, so they are
        // applied directly. onAvailable and onLost re-query the active network instead.
        if (caps != null) {
            applyCapabilities(cm, caps)
        } else {
            syncSystemCapabilities(cm)
        }
        Timber.tag(TAG).d("$reason reachable=$isReachable constrained=$isConstrained expensive=$isExpensive")
        publishQuality(computeRawQuality())
    }

    private fun syncSystemCapabilities(cm: ConnectivityManager) {
        val network = cm.activeNetwork
        val caps = network?.let { cm.getNetworkCapabilities(it) }
        if (caps == null) {
            // The Data Saver status still applies with no network, so it is read on its own.
            isReachable = false
            isExpensive = false
            isConstrained = isLowDataModeEnabled(cm)
            return
        }
        applyCapabilities(cm, caps)
    }

    private fun applyCapabilities(cm: ConnectivityManager, caps: NetworkCapabilities) {
        isReachable = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Missing NOT_METERED, as on typical cellular, marks the network expensive.
        isExpensive = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)

        // Never map expensive / constrained → WEAK.
        if (isExpensive) {
            Timber.tag(TAG).d("expensive network (cellular/metered); not mapped to WEAK")
        }

        isConstrained = isLowDataModeEnabled(cm)
            // restrictBackground covers user-restricted / Data Saver style restrictions
        if (isConstrained) {
            Timber.tag(TAG).d("low-data / background-restricted; not mapped to WEAK")
        }
    }

    /**
     * Android reports WHITELISTED when Data Saver is on but this app is exempt, so both statuses
     * mean Data Saver is active.
     */
    private fun isLowDataModeEnabled(cm: ConnectivityManager): Boolean {
        val status = cm.restrictBackgroundStatus
        return status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED ||
            status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED
    }

    private fun computeRawQuality(): NetworkQuality =
        if (!isReachable) NetworkQuality.Offline else NetworkQuality.Good

    /**
     * Offline→Good logs, stores the value and emits becameAvailable. Good→Good returns early with
     * no log. Good→Offline stores the value without emitting.
     */
    private fun publishQuality(raw: NetworkQuality) {
        val old = _quality.value
        if (raw == old) return
        Timber.tag(TAG).i("📡 [Reachability] quality changed: ${old.name.uppercase()} → ${raw.name.uppercase()}")
        _quality.value = raw
        if (old == NetworkQuality.Offline && raw != NetworkQuality.Offline) {
            _becameAvailable.tryEmit(Unit)
        }
    }

    /**
     * Re-reads the system state each time the app process comes to the foreground, on top of
     * network callbacks. It does nothing if start never stored a manager.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            connectivityManager?.let { cm ->
                syncSystemCapabilities(cm)
                publishQuality(computeRawQuality())
            }
        }
    }
}
