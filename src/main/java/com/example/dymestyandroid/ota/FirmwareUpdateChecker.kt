/*
 * Decides whether a newer firmware exists for the connected device and drives a Home sheet and a
 * red dot through the `ui` state flow. `start` registers a broadcast receiver and a
 * process-foreground observer. The receiver first copies connection, address and version data into
 * DeviceInfoManager, then triggers checks. Both check paths run on the app scope under one mutex.
 * They share the `ready` test (logged in, connected, version known), the same latest-firmware
 * request and the comparison of the remote and local versions. Each path keeps its own throttle
 * timestamp in shared preferences, and a timestamp is written only after an HTTP 200 response.
 */
package com.example.dymestyandroid.ota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.dymestyandroid.RennorioApplication
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.storage.UserPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Single place that decides whether a firmware update *exists* and owns the
 * auto-popup lifecycle.
 *
 * Prompt path (popup, at most once per 24h):
 *   - a connected device reports a new version (DEVICE_INFO_UPDATED / state snapshot broadcast)
 *   - the app enters the foreground (ProcessLifecycleOwner ON_START)
 *   - the Home screen appears (onHomeAppeared)
 *   → check login + connection, fetch the latest firmware, run the version
 *     check, persist the last-popup timestamp, and raise the sheet.
 *
 * Availability path (red dot only, throttled to 5 min):
 *   - device connect / version broadcasts and onHomeAppeared call
 *     refreshAvailability(). Never shows a sheet; just answers "is there an
 *     update?".
 *
 * The Home sheet is driven by [ui]; skipping dismisses it for the session.
 */
object FirmwareUpdateChecker {

    private const val TAG = "FirmwareUpdateChecker"
    private const val PREFS = "firmware_update_checker"
    private const val KEY_POPUP_AT = "popup_check_at" // auto-popup throttle (24h)
    private const val KEY_DOT_AT = "dot_check_at"     // red-dot-only throttle (5min)
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, and DOT_INTERVAL_MS below is 5 * 60 * 1000 = 300,000
     * ms.
     */
    private const val POPUP_INTERVAL_MS = 24 * 60 * 60 * 1000L
    private const val DOT_INTERVAL_MS = 5 * 60 * 1000L

    /**
     * Set once in start. The receiver and the observer check isInitialized before they use it.
     */
    private lateinit var appContext: Context

    @Volatile private var started = false
    @Volatile private var sessionDismissed = false
    /**
     * Last device version that triggered a check from a broadcast. Repeated snapshots that carry
     * the same version cause no new request. absorb clears it on disconnect, so a reconnect with
     * the same version triggers again.
     */
    @Volatile private var lastVersionTrigger: String? = null

    private val _ui = MutableStateFlow(FirmwareUi())
    val ui: StateFlow<FirmwareUi> = _ui.asStateFlow()

    // Serialize background checks so concurrent triggers don't double-fire.
    private val mutex = Mutex()

    /** Registers the broadcast receiver and the foreground observer. Idempotent. */
    fun start(context: Context) {
        if (started) return
        started = true
        // Keeps the application context rather than the caller's, because this object outlives any
        // activity.
        appContext = context.applicationContext
        val filter = IntentFilter().apply {
            addAction("com.rennorio.blebridge.ACTION_BLE_DEVICE_CONNECTED")
            addAction("DEVICE_INFO_UPDATED")
            addAction("com.rennorio.blebridge.ACTION_DEVICE_STATE_SNAPSHOT")
        }
        // On API 33 and later, the flagged overload marks the receiver not exported, so other apps
        // cannot deliver these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
        // Cold foreground while already connected: nothing changes (no connect
        // broadcast, no new version), so retrigger the popup check on start
        // (24h-gated inside fetchUpdateIfNeeded).
        ProcessLifecycleOwner.get().lifecycle.addObserver(foregroundObserver)
        Timber.tag(TAG).d("started")
    }

    /**
     * Triggers both the popup lane (24h-gated) and the availability lane
     * (5-min) so the red dot stays current.
     */
    fun onHomeAppeared(context: Context) {
        // Both paths launch independently. The shared mutex runs them one after the other, so each
        // sends its own request.
        fetchUpdateIfNeeded(context)
        refreshAvailability(context)
    }

    /** 24h-throttled popup trigger for a connected, logged-in device. */
    fun fetchUpdateIfNeeded(context: Context) {
        val app = context.applicationContext
        // A cheap pre-check that avoids launching a coroutine. checkForPrompt repeats the same
        // gates under the lock, because the state can change before it runs.
        if (sessionDismissed || _ui.value.show) return
        if (within(app, KEY_POPUP_AT, POPUP_INTERVAL_MS)) return
        // force is false, so the session and 24h gates are checked again inside the lock.
        RennorioApplication.appScope.launch { checkForPrompt(app, false) }
    }

    /** 5-min-throttled availability-only check: raises the red dot, never a sheet. */
    fun refreshAvailability(context: Context) {
        val app = context.applicationContext
        if (within(app, KEY_DOT_AT, DOT_INTERVAL_MS)) return
        RennorioApplication.appScope.launch { refreshAvailabilityNow(app) }
    }

    /**
     * Single-shot check, bypassing the session/24h gates when [force] is set.
     * Fetches the latest firmware then presents the sheet only if the remote
     * is newer. Returns a [FirmwarePromptResult] so the UI can report the outcome.
     */
    suspend fun checkForPrompt(context: Context, force: Boolean): FirmwarePromptResult {
        val app = context.applicationContext
        // Holding the mutex across the network call means a second trigger waits. Its re-check
        // then sees the stamp written by the first trigger and returns Skipped.
        return mutex.withLock {
            if (!force) {
                if (sessionDismissed || _ui.value.show) return@withLock FirmwarePromptResult.Skipped
                if (within(app, KEY_POPUP_AT, POPUP_INTERVAL_MS)) return@withLock FirmwarePromptResult.Skipped
            }
            // The ready test runs even when force is set, so a forced check still needs login, a
            // connection and a known local version.
            if (!isReady(app)) return@withLock FirmwarePromptResult.NotReady

            // The local version is read before the request. The log lines and the comparison use
            // the value from the start of the check.
            val localVersion = DeviceInfoManager.version
            val response = try {
                withContext(Dispatchers.IO) {
                    val locale = LocaleManager.getCurrentLanguage(app).code
                    ApiProvider.service.firmwareLatest(locale).handle()
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "%s", "firmware latest failed")
                return@withLock FirmwarePromptResult.Failed
            }
            if (response.code != 200) {
                Timber.tag(TAG).w("firmware latest code=${response.code}")
                return@withLock FirmwarePromptResult.Failed
            }
            // The stamp is written only here, after a 200 response. A thrown error or another code
            // returns Failed without using up the 24h window, and an up-to-date answer does use
            // it.
            stamp(app, KEY_POPUP_AT)
            val remote = response.data?.version
            if (isRemoteVersionNewer(remote, localVersion)) {
                // Replaces the whole state, including any earlier notes and URL. A null remote
                // field becomes an empty string.
                _ui.value = FirmwareUi(
                    show = true,
                    updateAvailable = true,
                    version = remote ?: "",
                    notes = response.data?.text ?: "",
                    url = response.data?.download_url ?: "",
                )
                Timber.tag(TAG).d("present update $remote local=$localVersion force=$force")
                FirmwarePromptResult.Presented
            } else {
                // Keeps `show` as it was and only clears the red dot.
                _ui.value = _ui.value.copy(updateAvailable = false)
                Timber.tag(TAG).d("up to date local=$localVersion remote=$remote")
                FirmwarePromptResult.UpToDate
            }
        }
    }

    /** Session-only skip. Hides the sheet but the red dot keeps its truth. */
    fun dismissSession() {
        // The flag exists only in memory, so a new process starts with it false. present and a
        // forced checkForPrompt do not look at it.
        sessionDismissed = true
        hide()
        Timber.tag(TAG).d("session dismissed, redDot=${_ui.value.updateAvailable}")
    }

    /** Hide the Home sheet (red dot untouched). */
    fun hide() {
        _ui.value = _ui.value.copy(show = false)
    }

    /** Present the sheet from externally known version info. */
    fun present(version: String, notes: String, url: String) {
        // Sets show without looking at sessionDismissed or either throttle.
        _ui.value = FirmwareUi(show = true, updateAvailable = true, version = version, notes = notes, url = url)
    }

    /** Set the red-dot/updateAvailable truth from information obtained elsewhere. */
    fun setUpdateAvailable(available: Boolean) {
        _ui.value = _ui.value.copy(updateAvailable = available)
    }

    private val foregroundObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            // The observer is added in start after appContext is set, so this guard matters only
            // as a precaution.
            if (::appContext.isInitialized) fetchUpdateIfNeeded(appContext)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!::appContext.isInitialized || intent == null) return
            // absorb runs first so that DeviceInfoManager holds the new version and connection
            // state before isReady reads them in the launched check.
            absorb(intent)
            when (intent.action) {
                "com.rennorio.blebridge.ACTION_BLE_DEVICE_CONNECTED" -> refreshAvailability(appContext)
                "DEVICE_INFO_UPDATED",
                "com.rennorio.blebridge.ACTION_DEVICE_STATE_SNAPSHOT",
                -> {
                    // A broadcast without the isConnected extra counts as connected. For example,
                    // a snapshot with only version "1.2.0" still triggers.
                    val connected = if (intent.hasExtra("isConnected")) {
                        intent.getBooleanExtra("isConnected", false)
                    } else true
                    val version = intent.getStringExtra("version")
                        ?.takeIf { it.isNotBlank() }
                    // Example: two snapshots with "1.2.0" in a row produce one trigger. After an
                    // isConnected=false snapshot the field is null again, so "1.2.0" triggers once
                    // more.
                    if (connected && version != null && version != lastVersionTrigger) {
                        lastVersionTrigger = version
                        fetchUpdateIfNeeded(appContext)
                        refreshAvailability(appContext)
                    }
                }
            }
        }
    }

    /**
     * Availability-only: fetch latest and update the red-dot truth WITHOUT
     * raising the Home sheet. 5-min throttled.
     */
    private suspend fun refreshAvailabilityNow(app: Context) = mutex.withLock {
        // The throttle is checked again under the lock, because several launches from
        // refreshAvailability may be queued behind one another.
        if (within(app, KEY_DOT_AT, DOT_INTERVAL_MS)) return@withLock
        if (!isReady(app)) return@withLock
        val local = DeviceInfoManager.version
        val response = try {
            withContext(Dispatchers.IO) {
                val locale = LocaleManager.getCurrentLanguage(app).code
                ApiProvider.service.firmwareLatest(locale).handle()
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "refresh availability failed")
            return@withLock
        }
        // A non-200 response exits quietly with no stamp, so the next trigger tries again at once.
        if (response.code != 200) return@withLock
        stamp(app, KEY_DOT_AT)
        val remote = response.data?.version
        val newer = isRemoteVersionNewer(remote, local)
        // Only the red-dot field changes. An open sheet stays as it is.
        _ui.value = _ui.value.copy(updateAvailable = newer)
        Timber.tag(TAG).d("redDot=$newer local=$local remote=$remote")
    }

    private suspend fun isReady(app: Context): Boolean {
        // first() suspends until the login flow emits its current value.
        if (!UserPrefs.isLoggedIn(app).first()) return false
        if (!isDeviceConnected(app)) return false
        // absorb blanks the version on disconnect. Checks then report not ready until a broadcast
        // brings a version again.
        return DeviceInfoManager.version.isNotBlank()
    }

    private fun isDeviceConnected(app: Context): Boolean {
        // When the in-memory flag is false, the check falls back to the isConnected boolean in the
        // "ble_state" preferences. If that key is missing, it reads false.
        if (DeviceInfoManager.isConnected) return true
        return app.getSharedPreferences("ble_state", Context.MODE_PRIVATE)
            .getBoolean("isConnected", false)
    }

    /** Sync connection + version state into DeviceInfoManager from an intent. */
    private fun absorb(intent: Intent) {
        when (intent.action) {
            "com.rennorio.blebridge.ACTION_BLE_DEVICE_CONNECTED" -> {
                DeviceInfoManager.isConnected = true
                // A blank or missing address leaves both address fields unchanged.
                intent.getStringExtra("extra_ble_device_address")?.takeIf { it.isNotBlank() }?.let {
                    DeviceInfoManager.mac = it
                    DeviceInfoManager.macAddress = it
                }
            }
            "DEVICE_INFO_UPDATED",
            "com.rennorio.blebridge.ACTION_DEVICE_STATE_SNAPSHOT",
            -> {
                intent.getStringExtra("version")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { DeviceInfoManager.version = it }
                if (intent.hasExtra("isConnected")) {
                    val connected = intent.getBooleanExtra("isConnected", false)
                    DeviceInfoManager.isConnected = connected
                    if (!connected) {
                        // Clearing the version, together with lastVersionTrigger, makes isReady
                        // fail until a new version arrives and lets that version trigger again.
                        DeviceInfoManager.version = ""
                        lastVersionTrigger = null
                    }
                }
            }
        }
    }

    private fun prefs(app: Context) = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True if [key] was stamped less than [intervalMs] ago. */
    private fun within(app: Context, key: String, intervalMs: Long): Boolean {
        // 0 means never stamped, so the first check always goes through. Example: with a stamp at
        // 1,000,000 and the time now 1,299,999, the gap is 299,999 < 300,000, so the 5-minute path
        // is still throttled.
        val last = prefs(app).getLong(key, 0L)
        return last > 0L && System.currentTimeMillis() - last < intervalMs
    }

    private fun stamp(app: Context, key: String) {
        // apply() writes to disk asynchronously, but later reads of these preferences in the same
        // process already see the new value.
        prefs(app).edit().putLong(key, System.currentTimeMillis()).apply()
    }
}
