/*
 * Records app analytics events by building a request with device, app and session details, saving
 * it to a JSON queue in SharedPreferences, then sending it through the API service on a background
 * IO scope. A successful send removes the matching queued copy, and a failed one leaves it for
 * flushPending. flushPending resends queued items in order under a mutex and stops at the first
 * failure. Queue reads and writes run inside the object's monitor, so enqueue, dequeue and flush
 * don't overwrite each other's saved lists. The queue keeps at most 100 entries and drops the
 * oldest first.
 */
package com.example.dymestyandroid.analytics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.storage.UserPrefs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

object EventLogger {
    private const val TAG = "EventLogger"

    private val service: Service
        get() = ApiProvider.service
    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope; the IO
     * dispatcher suits the blocking preference commits and network calls made here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * When a 101st event is enqueued, the oldest entry is dropped so the stored list stays at 100.
     */
    private const val MAX_PENDING = 100
    private const val PREFS_NAME = "analytics_prefs"
    private const val KEY_PENDING = "pending_event_logs"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_CLIENT_ID = "client_device_id"

    private val gson = Gson()
    /**
     * Serializes flushPending runs so two flushes can't send the same queued items at once; log
     * does not take it.
     */
    internal val flushMutex = Mutex()
    /**
     * A TypeToken keeps the generic element type, which is erased at runtime, so Gson can rebuild
     * AppEventLogRequest items instead of maps.
     */
    private val pendingType: Type =
        object : TypeToken<MutableList<AppEventLogRequest>>() {}.type

    fun log(
        context: Context,
        uid: Long? = null,
        module: String,
        action: String,
        page: String? = null,
        result: Int? = null,
        durationMs: Int? = null,
        remark: String? = null,
        ext: Map<String, String>? = null,
        glassesModel: String? = null,
        glassesFirmware: String? = null,
        errorCode: String? = null,
        errorMessage: String? = null,
    ) {
        // The application context is held by the coroutine instead of a possibly short-lived
        // Activity.
        val app = context.applicationContext
        scope.launch {
            try {
                // An explicit uid wins; otherwise the stored user's id is used, and it stays null
                // when no user is saved.
                val resolvedUid = uid ?: UserPrefs.loadUser(app)?.id
                val payload = buildPayload(
                    context = app,
                    uid = resolvedUid,
                    module = module,
                    action = action,
                    page = page,
                    result = result,
                    durationMs = durationMs,
                    remark = remark,
                    ext = ext,
                    glassesModel = glassesModel,
                    glassesFirmware = glassesFirmware,
                    errorCode = errorCode,
                    errorMessage = errorMessage,
                )

                // The event is stored before the network call, so a failed send or a killed
                // process still leaves it for flushPending.
                enqueue(app, payload)
                val sent = sendNow(payload)
                // If the send fails, the queued copy stays for a later flush.
                if (sent) dequeueMatching(app, payload)
            } catch (t: Exception) {
                // This catch covers payload building and queue writes; sendNow handles its own
                // exceptions and returns false.
                Timber.tag(TAG).w(t, "%s", "build log payload failed: ${t.message}")
            }
        }
    }

    fun flushPending(context: Context) {
        val app = context.applicationContext
        scope.launch {
            flushMutex.withLock {
                val pending = loadPending(app)
                // An empty queue returns early without rewriting preferences.
                if (pending.isEmpty()) return@withLock

                Timber.tag(TAG).i("flushPending size=${pending.size}")

                val remaining = mutableListOf<AppEventLogRequest>()
                // After the first failed send, every later item is kept unsent, so order is kept.
                // For example, with [A, B, C] where B fails, A is sent and remaining is [B, C].
                var stop = false

                for (item in pending) {
                    if (stop) {
                        remaining.add(item)
                        continue
                    }

                    val ok = sendNow(item)
                    if (ok) {
                        Timber.tag(TAG).d("✅ flushed action=${item.action}")
                    } else {
                        remaining.add(item)
                        stop = true
                    }
                }

                // Only the delivered items are removed from the stored queue, so events queued
                // or dequeued meanwhile are kept as they are.
                synchronized(EventLogger) {
                    val current = loadPending(app)
                    // Sent items are always the leading part of pending, since every item after a
                    // failure goes to remaining; with 3 pending and 2 remaining, subList(0, 1) is
                    // just A.
                    for (item in pending.subList(0, pending.size - remaining.size)) {
                        // Items are matched by content rather than position because the stored
                        // list may have gained new entries or lost old ones to the cap since it
                        // was loaded.
                        val idx = current.indexOfFirst { samePendingEvent(it, item) }
                        if (idx >= 0) current.removeAt(idx)
                    }
                    savePending(app, current)
                }
            }
        }
    }

    private fun buildPayload(
        context: Context,
        uid: Long?,
        module: String,
        action: String,
        page: String?,
        result: Int?,
        durationMs: Int?,
        remark: String?,
        ext: Map<String, String>?,
        glassesModel: String?,
        glassesFirmware: String?,
        errorCode: String?,
        errorMessage: String?,
    ): AppEventLogRequest {
        return AppEventLogRequest(
            uid = uid,
            sessionId = getOrCreateSessionId(context),
            eventTime = currentIsoTime(),
            module = module,
            action = action,
            page = page,
            platform = "android",
            appVersion = getAppVersion(context),
            osVersion = "Android ${Build.VERSION.RELEASE ?: "unknown"}",
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            clientDeviceId = getOrCreateClientId(context),
            glassesModel = glassesModel,
            glassesFirmware = glassesFirmware,
            result = result,
            errorCode = errorCode,
            errorMessage = errorMessage,
            durationMs = durationMs,
            remark = remark,
            ext = ext,
        )
    }

    private suspend fun sendNow(payload: AppEventLogRequest): Boolean {
        return try {
            Timber.tag(TAG).d("➡️ sending event uid=${payload.uid} action=${payload.action} module=${payload.module}")
            val response = service.logEvent(payload)

            // Only a response whose code is 200 counts as delivered; any other code or an
            // exception leaves the event queued.
            if (response.code == 200) {
                Timber.tag(TAG).d("✅ event sent successfully")
                true
            } else {
                Timber.tag(TAG).w("⚠️ log failed: code=${response.code}, message=${response.message}")
                false
            }
        } catch (t: Exception) {
            Timber.tag(TAG).w(t, "%s", "❌ log exception: ${t.message}")
            false
        }
    }

    private fun enqueue(context: Context, payload: AppEventLogRequest) {
        // Inside the object, this is EventLogger, so this lock is the same monitor flushPending
        // uses.
        synchronized(this) {
            val pending = loadPending(context)
            pending.add(payload)

            // Entries are removed from the front, which holds the oldest events.
            while (pending.size > MAX_PENDING) {
                pending.removeAt(0)
            }

            savePending(context, pending)
            Timber.tag(TAG).i("📦 enqueued action=${payload.action} pending=${pending.size}")
        }
    }

    private fun dequeueMatching(context: Context, payload: AppEventLogRequest) {
        synchronized(this) {
            val pending = loadPending(context)
            // The newest matching copy is removed, which is the one just enqueued by log when
            // there are identical entries.
            val idx = pending.indexOfLast { samePendingEvent(it, payload) }

            if (idx < 0) return

            pending.removeAt(idx)
            savePending(context, pending)
            Timber.tag(TAG).d("📤 dequeued action=${payload.action} pending=${pending.size}")
        }
    }

    /**
     * Only these fields are compared; uid, session, result, remark and error fields are ignored,
     * so two events alike in these fields with the same millisecond timestamp count as one.
     */
    private fun samePendingEvent(a: AppEventLogRequest, b: AppEventLogRequest): Boolean {
        return a.eventTime == b.eventTime &&
                a.module == b.module &&
                a.action == b.action &&
                a.page == b.page &&
                a.durationMs == b.durationMs &&
                a.ext == b.ext
    }

    private fun loadPending(context: Context): MutableList<AppEventLogRequest> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key means an empty queue.
        val json = prefs.getString(KEY_PENDING, null) ?: return mutableListOf()

        return try {
            // Gson returns null for JSON such as "null"; unreadable JSON is caught and also gives
            // an empty list, which the next save writes over.
            gson.fromJson<MutableList<AppEventLogRequest>>(json, pendingType) ?: mutableListOf()
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "loadPending failed")
            mutableListOf()
        }
    }

    private fun savePending(context: Context, pending: List<AppEventLogRequest>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // commit writes synchronously before returning; its boolean result is not checked.
        prefs.edit().putString(KEY_PENDING, gson.toJson(pending)).commit()
    }

    private fun getAppVersion(context: Context): String? {
        return try {
            // versionName itself may be null, which is passed through as is.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    private fun currentIsoTime(): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; XXX
        // prints the zone offset such as +08:00, or Z for UTC.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        formatter.timeZone = TimeZone.getDefault()
        return formatter.format(Date())
    }

    private fun getOrCreateClientId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cached = prefs.getString(KEY_CLIENT_ID, null)
        // An empty stored value is treated as missing and regenerated.
        if (!cached.isNullOrEmpty()) return cached

        // If ANDROID_ID is null, the fallback is "android-" plus the current epoch milliseconds.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ("android-" + System.currentTimeMillis())

        // apply stores the value in memory at once and writes to disk in the background.
        prefs.edit().putString(KEY_CLIENT_ID, androidId).apply()
        return androidId
    }

    /**
     * Once saved, the session id is reused on every later call, because nothing here clears the
     * key.
     */
    private fun getOrCreateSessionId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cached = prefs.getString(KEY_SESSION_ID, null)
        if (!cached.isNullOrEmpty()) return cached

        val newSessionId = "android-" + System.currentTimeMillis()
        prefs.edit().putString(KEY_SESSION_ID, newSessionId).apply()
        return newSessionId
    }
}
