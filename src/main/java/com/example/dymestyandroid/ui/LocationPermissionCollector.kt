/*
 * On each emitted request, reads the current location-permission state through
 * hasLocationPermissions and reports the boolean to the session manager.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

private class LocationPermissionCollector(
    private val ctx: Context,
    private val manager: RealtimeVoiceSessionManager
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The state is read fresh on every emission, so a grant made since the previous request is
        // reflected.
        val granted = hasLocationPermissions(ctx)
        Timber.tag("AssistantCallScreen").d("locationPermissionRequests → check only granted=$granted")
        manager.onLocationPermissionResult(granted)
    }
}
