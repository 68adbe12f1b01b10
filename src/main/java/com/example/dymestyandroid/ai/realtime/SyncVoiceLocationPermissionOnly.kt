/*
 * Sends a voice-session location update that carries the permission snapshot, session id and
 * context id. The snapshot's status, permission and revision are logged first. Any failure of the
 * request becomes a warning log instead of an exception.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.assistant.location.DeviceLocationPayload
import com.example.dymestyandroid.assistant.location.LocationUpdateReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Posts the location permission snapshot to the voice session; failures are only logged. */
internal suspend fun syncVoiceLocationPermissionOnly(
    snapshot: DeviceLocationPayload,
    rtcSessionId: String,
    contextId: String,
) {
    VoiceRtcDiag.i(
        "VoiceRtc",
        "location permission-sync status=${snapshot.status} perm=${snapshot.permission} revision=${snapshot.revision}",
    )
    // The call runs on the IO dispatcher, and runCatching turns a thrown exception into a failed
    // Result, so nothing propagates to the caller.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // Null goes in the second and fifth constructor arguments, so only the ids and the
            // snapshot are supplied.
            ApiProvider.service.updateVoiceSessionLocation(
                LocationUpdateReq(rtcSessionId, null, contextId, snapshot, null),
            )
        }
    }
    result.exceptionOrNull()?.let { e ->
        VoiceRtcDiag.w("VoiceRtc", "location permission-sync failed: ${e.message}")
    }
}
