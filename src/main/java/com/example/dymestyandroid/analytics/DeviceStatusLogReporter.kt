/*
 * Sends a device-status log to the backend whenever the BLE layer publishes a status snapshot, and
 * keeps failed sends in a stored queue to replay later. install sets reportSnapshot as the
 * BleConnectionManager snapshot callback and keeps the application context that the queue needs.
 * reportSnapshot filters by token, connection state and a five-minute throttle, then builds an
 * UpdateLogReq and sends it on a background IO scope. Failed sends are added through enqueue to a
 * JSON list in SharedPreferences, and flushPending later replays that list in order under a mutex,
 * writing back what was not sent. Both paths send through callUpdateLogWithRetry, which retries
 * once on transient stream errors.
 */
package com.example.dymestyandroid.analytics

import android.content.Context
import com.rennorio.blebridge.ble.BleConnectionManager
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.api.UpdateLogReq
import com.example.dymestyandroid.device.DeviceInfoManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.EOFException
import java.io.IOException
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

object DeviceStatusLogReporter {
    private const val TAG = "DeviceStatusLogReporter"
    /**
     * Minimum gap between two reported snapshots: 5 * 60 * 1000 = 300000 ms.
     */
    private const val MIN_INTERVAL_MS = 5 * 60 * 1000L
    private const val PREFS_NAME = "analytics_device_status"
    private const val KEY_PENDING = "pending_update_logs"
    /**
     * Upper bound on stored entries; enqueue drops the oldest ones beyond this.
     */
    private const val MAX_PENDING = 50

    /**
     * Time of the last snapshot accepted for sending; it is set before the send runs, so a failed
     * send still starts a new throttle window.
     */
    @Volatile
    private var lastReportAtMs: Long = 0L

    /**
     * Set only by install with a non-null context; while it is null, failed snapshot sends are not
     * queued.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the other launched sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()
    /**
     * Serializes flushPending runs so two flushes never read and rewrite the queue at the same
     * time.
     */
    private val flushMutex = Mutex()
    /**
     * Gson needs the full generic type to rebuild a list of UpdateLogReq rather than a list of
     * maps.
     */
    private val pendingType: Type = object : TypeToken<MutableList<UpdateLogReq>>() {}.type

    /**
     * Can be called with no context to only reinstall the callback, and a context given earlier
     * stays in place; each call replaces any earlier onDeviceStatusSnapshot handler.
     */
    fun install(context: Context? = null) {
        if (context != null) {
            appContext = context.applicationContext
        }
        BleConnectionManager.onDeviceStatusSnapshot = { snapshot ->
            reportSnapshot(snapshot)
        }
        Timber.tag(TAG).i("\u2705 device status reporter installed")
    }

    /**
     * Without a token the stored queue is neither read nor changed.
     */
    fun flushPending(context: Context) {
        val accessToken = TokenManager.getToken()
        if (accessToken.isNullOrBlank()) {
            Timber.tag(TAG).d("\u23ed\ufe0f flushPending skipped: no token")
            return
        }
        val appCtx = context.applicationContext
        scope.launch {
            flushMutex.withLock {
                val pending = loadPending(appCtx!!)
                if (pending.isEmpty()) return@withLock
                Timber.tag(TAG).i("flushPending size=${pending.size}")

                // Whatever is not sent ends up in remaining, which replaces the whole stored list.
                val remaining = ArrayList<UpdateLogReq>()
                // After the first failed send, the rest are kept without trying
                var stopSending = false
                for (req in pending) {
                    // Entries whose status does not normalize to connected are dropped rather than
                    // kept.
                    if (!shouldReportConnectionStatus(req.connectionStatus)) {
                        Timber.tag(TAG).d("\u23ed\ufe0f drop pending device_status (status=${req.connectionStatus})")
                        continue
                    }
                    if (stopSending) {
                        remaining.add(req)
                        continue
                    }
                    // Exceptions, including the one rethrown after the retry, count as a failed
                    // send.
                    val sent = runCatching {
                        callUpdateLogWithRetry(req).code == 200
                    }.getOrDefault(false)
                    if (sent) {
                        Timber.tag(TAG).d("\u2705 flushed device_status")
                    } else {
                        remaining.add(req)
                        stopSending = true
                    }
                }
                // Only unsent entries are written back, together with any entries enqueued while
                // this run was sending, so a run where every send succeeds keeps only those.
                synchronized(this@DeviceStatusLogReporter) {
                    val latest = loadPending(appCtx!!)
                    val loaded = pending.toMutableList()
                    latest.removeAll { loaded.remove(it) }
                    savePending(appCtx!!, remaining + latest)
                }
            }
        }
    }

    private fun reportSnapshot(snapshot: BleConnectionManager.DeviceStatusSnapshot) {
        val accessToken = TokenManager.getToken()
        if (accessToken.isNullOrBlank()) {
            Timber.tag(TAG).d("\u23ed\ufe0f skip snapshot: no token")
            return
        }

        // Raw values such as "1", "true" or "STATE_CONNECTED" all become connected; any other
        // status stops here.
        val currentStatus = normalizeConnectionStatus(snapshot.connectionStatus)
        if (currentStatus != "connected") {
            Timber.tag(TAG).d("\u23ed\ufe0f skip snapshot: connectionStatus=$currentStatus")
            return
        }

        val now = System.currentTimeMillis()
        // Example: a last report at 1000000 ms and a snapshot at 1200000 ms gives 200000 < 300000,
        // so it is skipped, while one at 1300000 passes. The initial 0 lets the first snapshot
        // through.
        if (now - lastReportAtMs < MIN_INTERVAL_MS) {
            Timber.tag(TAG).d("\u23ed\ufe0f skip snapshot (throttle ${MIN_INTERVAL_MS}ms)")
            return
        }
        lastReportAtMs = now

        scope.launch {
            // The timestamp comes from the snapshot's own event time rather than from now, so a
            // queued entry keeps the time the status was seen.
            val reqByIsoTime = UpdateLogReq(
                eventTime = toIsoTime(snapshot.eventTimeMs),
                connectionStatus = currentStatus,
                leftBattery = snapshot.leftBattery,
                rightBattery = snapshot.rightBattery,
                leftVolume = snapshot.leftVolume,
                rightVolume = snapshot.rightVolume,
                clientDeviceId = snapshot.clientDeviceId,
                platform = "Android",
                appVersion = "2.7.1",
                ext = buildExt(snapshot)
            )

            val result = runCatching {
                val resp = callUpdateLogWithRetry(reqByIsoTime)
                if (resp.code != 200) {
                    Timber.tag(TAG).w("\u26a0\ufe0f updateLog failed: code=${resp.code}, msg=${resp.message}")
                    false
                } else {
                    true
                }
            }
            result.exceptionOrNull()?.let { e ->
                Timber.tag(TAG).w("\u274c updateLog exception: ${e.message}")
            }

            // Both a non-200 code and an exception reach this branch and queue the request.
            if (!result.getOrDefault(false)) {
                appContext?.let { enqueue(it, reqByIsoTime) }
            }
        }
    }

    /**
     * Blank values fall back to a fixed placeholder, and deviceName tries mac before
     * macAddress.
     */
    private fun buildExt(snapshot: BleConnectionManager.DeviceStatusSnapshot): Map<String, Any> {
        val glassesFirmware = DeviceInfoManager.version.takeIf { it.isNotBlank() } ?: "unkown"
        val deviceType = DeviceInfoManager.deviceType.takeIf { it.isNotBlank() } ?: "unkown"
        val deviceName = DeviceInfoManager.mac.takeIf { it.isNotBlank() }
            ?: DeviceInfoManager.macAddress.takeIf { it.isNotBlank() }
            ?: "unkown"
        val privacyRight = if (DeviceInfoManager.privacyRight) "on" else "off"
        val privacyLeft = if (DeviceInfoManager.privacyLeft) "on" else "off"
        return mapOf(
            "glassesFirmware" to glassesFirmware,
            "deviceType" to deviceType,
            "privacyRight" to privacyRight,
            "deviceName" to deviceName,
            "privacyLeft" to privacyLeft
        )
    }

    /**
     * At most two attempts are made: a transient error on the first waits 250 ms and tries again,
     * while any other error, or any error on the second attempt, is rethrown. A response with a
     * non-200 code is returned without a retry.
     */
    private suspend fun callUpdateLogWithRetry(payload: UpdateLogReq): ApiResponse<String> =
        run {
            var lastError: Throwable? = null
            repeat(2) { index ->
                try {
                    return@run ApiProvider.service.updateLog(payload)
                } catch (t: Throwable) {
                    lastError = t
                    if (!isTransientNetworkError(t) || index == 1) {
                        throw t
                    }
                    Timber.tag(TAG).w(
                        "updateLog transient error, retrying... attempt=${index + 1}, error=${t.javaClass.simpleName}:${t.message}"
                    )
                    delay(250)
                }
            }
            throw lastError ?: IllegalStateException("updateLog failed without throwable")
        }

    private fun enqueue(context: Context, payload: UpdateLogReq) {
        // Locks on the object itself so that concurrent enqueues do not lose each other's entries
        // during the read-modify-write.
        synchronized(this) {
            val list = loadPending(context)
            list.add(payload)
            // Example: 50 stored entries plus one new one gives 51, so the entry at index 0 is
            // removed, leaving 50.
            while (list.size > MAX_PENDING) {
                list.removeAt(0)
            }
            savePending(context, list)
            Timber.tag(TAG).i("\uD83D\uDCE6 enqueued device_status pending=${list.size}")
        }
    }

    private fun loadPending(context: Context): MutableList<UpdateLogReq> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PENDING, null) ?: return mutableListOf()
        return try {
            // Unparsable JSON is treated as an empty queue, so the next save replaces it.
            gson.fromJson<MutableList<UpdateLogReq>>(raw, pendingType) ?: mutableListOf()
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "loadPending failed")
            mutableListOf()
        }
    }

    private fun savePending(context: Context, list: List<UpdateLogReq>) {
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // following loadPending sees the new list.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING, gson.toJson(list))
            .apply()
    }

    private fun isTransientNetworkError(t: Throwable): Boolean {
        // Walks the exception and up to seven causes, so a wrapped stream error is still
        // recognized.
        val chain = generateSequence(t) { it.cause }.take(8)
        for (e in chain) {
            if (e is EOFException) return true
            // Only these three message fragments make a general IOException transient, while an
            // EOFException always counts.
            if (e is IOException) {
                val msg = e.message.orEmpty()
                if (
                    msg.contains("unexpected end of stream", ignoreCase = true) ||
                    msg.contains("connection reset", ignoreCase = true) ||
                    msg.contains("stream was reset", ignoreCase = true)
                ) {
                    return true
                }
            }
        }
        return false
    }

    internal fun shouldReportConnectionStatus(raw: String): Boolean =
        normalizeConnectionStatus(raw) == "connected"

    /**
     * Matching trims spaces and ignores case; unmatched values are kept as given up to 64
     * characters, or become "unknown" when blank.
     */
    private fun normalizeConnectionStatus(raw: String): String =
        when (raw.trim().lowercase(Locale.US)) {
            "1", "true", "connected", "state_connected" -> "connected"
            "0", "false", "disconnected", "state_disconnected" -> "disconnected"
            "connecting", "state_connecting" -> "connecting"
            else -> raw.ifBlank { "unknown" }.take(64)
        }

    /**
     * Example: 0 gives 1970-01-01T00:00:00.000Z, since XXX prints Z for a zero offset. A new
     * formatter is built on each call because SimpleDateFormat is not thread-safe.
     */
    internal fun toIsoTime(eventTimeMs: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(eventTimeMs))
    }
}
