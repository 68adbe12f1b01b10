/*
 * Unregisters a network state callback from the connectivity service when the effect is disposed.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import timber.log.Timber

private class NetworkCallbackDisposable(
    private val ctx: Context,
    private val networkCallback: NetworkStateCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // An exception here, such as a callback that was never registered, is logged and not
        // rethrown.
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            Timber.tag("NetworkCheck").e(e, "❌ 注销网络状态监听器失败")
        }
    }
}
