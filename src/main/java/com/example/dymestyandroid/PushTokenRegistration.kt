/*
 * Obtains this device's Firebase Cloud Messaging token and reports it to the backend for the
 * logged-in user. The last reported uid and token are kept as a pair in a private
 * SharedPreferences file. ensureRegistered is the usual entry point: it checks the process and the
 * login state, fetches the token, compares it with the stored pair, and only then calls
 * registerIfLoggedIn. registerIfLoggedIn makes the network call and stores the pair after an HTTP
 * success. clearRegistrationCache erases the pair so the next ensureRegistered reports again.
 */
package com.example.dymestyandroid

import android.content.Context
import android.os.Build
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.PushRegisterReq
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.ProcessUtils
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * FCM 推送 token 登记：拉 token（带重试+退避）、登记到服务端（uid 或 token 变化才重登）、
 * 清除缓存。
 */
object PushTokenRegistration {

    /**
     * The two keys below together form the "already registered" marker and are always written or
     * removed together.
     */
    private const val PREFS_NAME = "rennorio_push_registration"
    private const val PREF_LAST_UID = "last_uid"
    private const val PREF_LAST_TOKEN = "last_token"

    /**
     * 带重试 + 退避的 FCM token 拉取。
     *
     * 无 Google Play 服务/无网时，`FirebaseMessaging.getToken()` 失败很常见。
     * 用 0/2/5/10/20/45 秒的退避避免一次性失败就放弃；拿到空 token 也会进入下一次尝试。
     *
     * @param maxAttempts 最大尝试次数（与 [backoffMs] 长度取较小值，至少 1 次）。
     * @param backoffMs 每次尝试前的等待毫秒数，长度通常 ≥ [maxAttempts]。
     * @return 成功返回 token；多次失败返回 null（日志里根据 attempt 区分原因）。
     */
    suspend fun fetchRegistrationTokenWithRetry(
        maxAttempts: Int = 6,
        backoffMs: LongArray = longArrayOf(0L, 2000L, 5000L, 10000L, 20000L, 45000L),
    ): String? {
        // With the defaults this gives min(6, 6) = 6 attempts; maxAttempts = 10 with three delays
        // gives 3, and maxAttempts = 0 still gives 1, so backoffMs must hold at least one element.
        val attempts = minOf(maxAttempts, backoffMs.size).coerceAtLeast(1)
        var lastError: Throwable? = null
        for (i in 0 until attempts) {
            // The wait comes before each attempt, so backoffMs[0] applies to the first try; the
            // default schedule sleeps 82 s in total before the sixth attempt.
            val delayMs = backoffMs[i]
            if (delayMs > 0L) {
                delay(delayMs)
            }
            try {
                val token = FirebaseMessaging.getInstance().token.await()
                // A null or blank token is not treated as an error, so the loop just moves on and
                // lastError keeps its earlier value, possibly null.
                if (!token.isNullOrBlank()) {
                    if (i > 0) {
                        Timber.tag("PushTokenRegistration").d("FCM getToken ok on attempt ${i + 1}/$attempts")
                    }
                    return token
                }
            } catch (e: Exception) {
                // Only the most recent exception is kept; earlier ones appear only in the warning
                // logs.
                lastError = e
                Timber.tag("PushTokenRegistration").w(
                    "%s",
                    "FCM getToken attempt ${i + 1}/$attempts failed: ${e.javaClass.simpleName}: ${e.message}",
                )
            }
        }
        Timber.tag("PushTokenRegistration").e(
            lastError,
            "%s",
            "FCM getToken failed after $attempts attempts. " +
                "常见原因：无 Google Play 服务、网络无法访问 Google、系统时间不准或 Google 侧短暂故障。last=${lastError?.message}",
        )
        // Callers turn this null into "" or false.
        return null
    }

    /** 当前设备推送 token（无则空串）。 */
    suspend fun currentDevicePushToken(): String =
        fetchRegistrationTokenWithRetry(maxAttempts = 2, backoffMs = longArrayOf(0L, 500L))
            ?: ""

    /**
     * 只在主进程、已登录、且 token 或 uid 发生变化时重新登记。
     *
     * @return 是否登记成功（含「已登记跳过」）；非主进程/无登录态/无 uid/无 token 为 false。
     */
    suspend fun ensureRegistered(context: Context): Boolean {
        if (!ProcessUtils.isMainProcess(context)) {
            Timber.tag("PushTokenRegistration").d("ensureRegistered skipped (non-main process)")
            return false
        }

        // A missing user or a non-positive id returns here, so no Firebase call is made while
        // logged out.
        val uid = UserPrefs.loadUser(context)?.id ?: return false
        if (uid <= 0L) return false

        // This is a shorter schedule than the default: three tries with 7 s of waiting in total.
        val token = fetchRegistrationTokenWithRetry(
            maxAttempts = 3,
            backoffMs = longArrayOf(0L, 2000L, 5000L),
        ) ?: return false
        if (token.isBlank()) return false

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastUid = prefs.getLong(PREF_LAST_UID, 0L)
        val lastToken = prefs.getString(PREF_LAST_TOKEN, null)
        // The network call is skipped only when both values match, so a new user with the same
        // token, or a new token for the same user, registers again. On first run the defaults 0
        // and null never match.
        if (lastUid == uid && lastToken == token) {
            Timber.tag("PushTokenRegistration").d("ensureRegistered skipped (already registered uid=$uid)")
            return true
        }

        // registerIfLoggedIn loads the user again on its own, so it does not depend on the checks
        // above.
        return registerIfLoggedIn(context, token)
    }

    /**
     * 若当前为已登录状态，调用 push_register，成功后记下 uid 与 token。
     * @return 是否登记成功（空 token 或无登录态则 false）
     */
    suspend fun registerIfLoggedIn(context: Context, token: String): Boolean {
        if (token.isBlank()) return false

        val uid = UserPrefs.loadUser(context)?.id ?: return false
        if (uid <= 0L) return false

        // The request and the preference write run on the IO dispatcher; the block's last value is
        // the Boolean result.
        return withContext(Dispatchers.IO) {
            try {
                val response = ApiProvider.service.pushRegister(
                    PushRegisterReq(
                        uid,
                        "android",
                        token,
                        "2.7.1",
                        Build.VERSION.RELEASE ?: "-",
                        "${Build.MANUFACTURER} ${Build.MODEL}",
                    ),
                )
                // A non-2xx reply leaves the stored pair unchanged, so a later ensureRegistered
                // retries.
                if (!response.isSuccessful) {
                    Timber.tag("PushTokenRegistration")
                        .w("%s", "pushRegister failed: HTTP ${response.code()} ${response.message()}")
                    return@withContext false
                }

                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // The pair is stored only after a successful reply; apply() writes it
                // asynchronously.
                prefs.edit()
                    .putLong(PREF_LAST_UID, uid)
                    .putString(PREF_LAST_TOKEN, token)
                    .apply()
                Timber.tag("PushTokenRegistration").d("pushRegister ok uid=$uid")
                true
            } catch (e: Exception) {
                // Any exception, network errors included, is logged and turned into false instead
                // of being rethrown.
                Timber.tag("PushTokenRegistration").w(e, "%s", "pushRegister failed: ${e.message}")
                false
            }
        }
    }

    /** 最近一次成功登记到服务端的 token；未登记过时返回空串。 */
    fun lastRegisteredPushToken(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_LAST_TOKEN, "").orEmpty()

    /** 清除本地登记缓存，下次 ensureRegistered 会重新登记。 */
    fun clearRegistrationCache(context: Context) {
        // With both keys gone, the stored uid falls back to 0, so the next comparison in
        // ensureRegistered fails.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_LAST_UID)
            .remove(PREF_LAST_TOKEN)
            .apply()
    }
}
