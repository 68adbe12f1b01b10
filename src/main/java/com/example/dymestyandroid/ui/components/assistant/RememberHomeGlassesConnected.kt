/*
 * Keeps a Compose state that says whether the glasses are connected. The state is seeded from
 * DeviceInfoManager and read again once on first composition, and a query broadcast then asks for
 * a fresh snapshot. While the composable stays in the composition, a receiver updates the state
 * from matching broadcasts. When the composable leaves, that receiver is unregistered.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.example.dymestyandroid.device.DeviceInfoManager

/**
 * Compose helper: tracks glasses connectivity.
 * Mirrors [com.example.dymestyandroid.device.DeviceInfoManager] and refreshes on device state broadcasts.
 */
@Composable
fun rememberHomeGlassesConnected(): State<Boolean> {
    val context = LocalContext.current
    // remember keeps one state object across recompositions, so callers always hold the same
    // instance.
    val connected = remember { mutableStateOf(DeviceInfoManager.isConnected) }

    LaunchedEffect(Unit) {
        connected.value = DeviceInfoManager.isConnected
        queryDeviceSnapshot(context)
    }

    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // A broadcast with no action is ignored and leaves the state unchanged.
                val action = intent?.action ?: return
                connected.value = when (action) {
                    "com.rennorio.blebridge.ACTION_BLE_DEVICE_CONNECTED" -> DeviceInfoManager.isConnected
                    "DEVICE_INFO_UPDATED" -> true
                    "com.rennorio.blebridge.ACTION_DEVICE_STATE_SNAPSHOT" -> DeviceInfoManager.isConnected
                    else -> DeviceInfoManager.isConnected
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction("DEVICE_INFO_UPDATED")
            addAction("com.rennorio.blebridge.ACTION_DEVICE_STATE_SNAPSHOT")
            addAction("com.rennorio.blebridge.ACTION_BLE_DEVICE_CONNECTED")
        }
        // On Android 13 and later the receiver is registered as not exported, so other apps cannot
        // send it broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, filter)
        }
        onDispose {
            // runCatching drops the IllegalArgumentException that is thrown when the receiver is
            // no longer registered.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    return connected
}

private fun queryDeviceSnapshot(context: Context) {
    // setPackage limits delivery of the query to receivers in this app's own package.
    val query = Intent("com.rennorio.blebridge.ACTION_QUERY_DEVICE_STATE")
        .setPackage(context.packageName)
    context.sendBroadcast(query)
}
