/*
 * Answers network checks by delegating to NetworkMonitor, refreshing its tracked quality once it
 * has started and evaluating directly before then, with any failure logged and treated as offline.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import com.example.dymestyandroid.network.NetworkMonitor
import com.example.dymestyandroid.network.NetworkQuality
import timber.log.Timber

/**
 * 静态门面：内部委托给 [NetworkMonitor]。
 */
object NetworkUtils {
    private const val TAG = "NetworkUtils"

    /** True unless the device is definitely offline. */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean =
        try {
            // Only Offline counts as unavailable, so every other quality returns true.
            currentQuality(context) != NetworkQuality.Offline
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "check network failed")
            false
        }

    @JvmStatic
    fun currentQuality(context: Context): NetworkQuality =
        try {
            // isStarted decides which NetworkMonitor call supplies the quality.
            if (NetworkMonitor.isStarted) NetworkMonitor.refreshQuality(context)
            else NetworkMonitor.evaluate(context)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "currentQuality failed")
            NetworkQuality.Offline
        }
}
