/*
 * Records network loss and, when a network becomes available after a loss, retries failed uploads
 * in the manager's scope.
 */
package com.example.dymestyandroid.ui

import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.launch

class RecordingUploadManagerNetworkCallback: ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        if (RecordingUploadManager.networkWasLost) {
            // The flag is cleared before launching, so later availability callbacks without a new
            // loss do nothing.
            RecordingUploadManager.networkWasLost = false
            RecordingUploadManager.scope.launch {
                RecordingUploadManager.retryFailedAfterNetworkRestored()
            }
        }
    }

    override fun onLost(network: Network) {
        RecordingUploadManager.networkWasLost = true
    }
}
