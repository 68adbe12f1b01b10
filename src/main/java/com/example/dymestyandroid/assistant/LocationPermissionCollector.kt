/*
 * Answers each location-permission request from the voice session by checking the current grant
 * with hasLocationPermissions and passing the result straight to the manager.
 */
package com.example.dymestyandroid.assistant

import android.content.Context

import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.ui.hasLocationPermissions

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

class LocationPermissionCollector(
    private val ctx: Context,
    private val manager: RealtimeVoiceSessionManager
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Only checks the current grant; no permission dialog is shown here.
        val granted = hasLocationPermissions(ctx)
        Timber.tag("RennorioVoice").d("locationPermissionRequests → check only granted=$granted")
        // The manager gets a result for every emission, so repeated requests each receive a fresh
        // reading.
        manager.onLocationPermissionResult(granted)
    }
}
