/*
 * Mirrors connectivity into two Compose states: a connected flag that every callback overwrites,
 * and a dialog flag that is set to true only when the connected flag actually flips. Nothing here
 * resets the dialog flag, so whoever shows the dialog must clear it.
 */
package com.example.dymestyandroid.ui

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState

class NetworkStateCallback(
    private val isNetworkConnectedState: MutableState<Boolean>,
    private val showNetworkChangeDialogState: MutableState<Boolean>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // The old value is read before the overwrite so repeated availability events while already
        // connected don't raise the dialog again.
        val oldConnectionStatus = isNetworkConnectedState.value
        isNetworkConnectedState.value = true
        if (!oldConnectionStatus) { // connection reestablished after loss
            showNetworkChangeDialogState.value = true
        }
    }

    override fun onLost(network: Network) {
        val oldConnectionStatus = isNetworkConnectedState.value
        isNetworkConnectedState.value = false
        if (oldConnectionStatus) { // online mode to offline mode
            showNetworkChangeDialogState.value = true
        }
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        val hasInternetCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val hasNetworkCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val oldConnectionStatus = isNetworkConnectedState.value
        // A network with INTERNET but not VALIDATED counts as disconnected.
        isNetworkConnectedState.value = hasInternetCapability && hasNetworkCapability
        // For example, true before and false after gives a change, so the dialog is raised.
        if (oldConnectionStatus != isNetworkConnectedState.value) {
            showNetworkChangeDialogState.value = true
        }
    }
}
