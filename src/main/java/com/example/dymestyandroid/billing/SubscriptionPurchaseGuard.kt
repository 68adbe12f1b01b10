/*
 * Asks the backend whether the user may start a Play subscription and helps the UI act on the
 * answer. fetchPurchaseGuard turns the API call into a SubscriptionPurchaseGuardResponse, or into
 * null on a non-200 code, missing data or an exception, and logs each path. The two
 * shouldBlockPurchase overloads decide from canSubscribe whether to stop; the second lets
 * subscription updates through. The remaining helpers format a raw timestamp for display and send
 * the user to where the blocking subscription can be cancelled.
 */
package com.example.dymestyandroid.billing

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.SubscriptionPurchaseGuardResponse
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.utils.DateTimeFormatter
import com.example.dymestyandroid.utils.ToastUtils
import timber.log.Timber

/**
 * Preflight check for Google Play subscription purchase.
 */
object SubscriptionPurchaseGuard {
    private const val TAG = "SubscriptionPurchaseGuard"

    /** Google Play subscription management for this app. */
    private const val PLAY_SUBSCRIPTIONS_URL =
        "https://play.google.com/store/account/subscriptions?package=com.rennorio.dymestyandroid"

    /**
     * Exceptions never escape this method, so callers must treat null as an unknown guard result
     * and choose their own default.
     */
    suspend fun fetchPurchaseGuard(): SubscriptionPurchaseGuardResponse? {
        return try {
            val result = ApiProvider.service.getSubscriptionPurchaseGuard()
            val response = result.handle()
            // A 200 code with null data is still treated as a failure.
            if (response.code == 200 && response.data != null) {
                Timber.tag(TAG).d(
                    "purchase-guard canSubscribe=${response.data.canSubscribe}" +
                        ", blockingPlatform=${response.data.blockingPlatform}" +
                        ", tier=${response.data.tier}",
                )
                response.data
            } else {
                Timber.tag(TAG).w("purchase-guard failed: code=${response.code} msg=${response.message}")
                null
            }
        } catch (e: Exception) {
            // The message is passed as a %s argument, so any '%' in it is not read as a format
            // specifier.
            Timber.tag(TAG).w(e, "%s", "purchase-guard error: ${e.message}")
            null
        }
    }

    /** Default block check for user-initiated purchase (does not allow Play upgrade/downgrade bypass). */
    fun shouldBlockPurchase(guard: SubscriptionPurchaseGuardResponse): Boolean =
        !guard.canSubscribe

    /**
     * @param isSubscriptionUpdate When true, Play changes may still proceed even if [canSubscribe] is false.
     */
    fun shouldBlockPurchase(
        guard: SubscriptionPurchaseGuardResponse,
        isSubscriptionUpdate: Boolean,
    ): Boolean = !guard.canSubscribe && !isSubscriptionUpdate

    /**
     * Accepts a Unix timestamp in seconds or milliseconds, or an ISO-8601 date/time.
     */
    fun formatActiveUntilForDisplay(raw: String?): String {
        if (raw.isNullOrBlank()) return "—"
        val trimmed = raw.trim()
        return try {
            // A digit-only string of up to 10 characters is read as seconds, e.g. "1700000000"
            // becomes 1700000000000 ms. Longer digit strings are taken as milliseconds.
            if (trimmed.all { it.isDigit() }) {
                // Digit strings too long for a Long make toLongOrNull return null, and the raw
                // text is returned.
                val numeric = trimmed.toLongOrNull()
                    ?: return trimmed
                val epochMs = if (trimmed.length <= 10) numeric * 1000 else numeric
                DateTimeFormatter.formatDate(epochMs)
            } else if (trimmed.length >= 10 && trimmed[4] == '-' && trimmed[7] == '-') {
                // ISO-style input is recognized by '-' at indexes 4 and 7. With a 'T' at index 10,
                // the result is the first ten characters, a space, and the five characters after
                // the 'T', so seconds, fractions and zone are dropped. Any other input is returned
                // trimmed.
                if (trimmed.length >= 16 && trimmed[10] == 'T') {
                    "${trimmed.substring(0, 10)} ${trimmed.substring(11).take(5)}"
                } else {
                    trimmed.substring(0, 10)
                }
            } else {
                trimmed
            }
        } catch (_: Exception) {
            // Any exception during formatting falls back to the trimmed input, so this method does
            // not throw.
            trimmed
        }
    }

    fun openCancelSubscription(context: Context, blockingPlatform: String?) {
        // Matching ignores case. Any value other than ANDROID, including IOS and null, shows the
        // iOS cancel hint.
        when (blockingPlatform?.uppercase()) {
            "ANDROID" -> {
                // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a non-Activity context,
                // such as an application context.
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(PLAY_SUBSCRIPTIONS_URL),
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                try {
                    context.startActivity(intent)
                } catch (e: Throwable) {
                    // If no activity can handle the link or the start fails, a toast tells the
                    // user how to cancel manually instead.
                    Timber.tag(TAG).w("Failed to open Play subscriptions: ${e.message}")
                    ToastUtils.showLong(
                        context,
                        context.getString(R.string.purchase_guard_android_cancel_hint),
                    )
                }
            }
            "IOS" -> ToastUtils.showLong(
                context,
                context.getString(R.string.purchase_guard_ios_cancel_hint),
            )
            else -> ToastUtils.showLong(
                context,
                context.getString(R.string.purchase_guard_ios_cancel_hint),
            )
        }
    }
}
