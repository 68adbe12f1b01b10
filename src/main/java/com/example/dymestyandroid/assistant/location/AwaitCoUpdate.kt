/*
 * Waits for a single location update that matches the request and reports it through shared Ref
 * holders. When the call returns, gotLocation takes the fix and terminalReason is cleared. Any
 * exception other than cancellation leaves gotLocation untouched and stores a formatted failure
 * reason instead.
 */
package com.example.dymestyandroid.assistant.location

import android.location.Location
import com.google.android.gms.location.LocationRequest
import com.patloew.colocation.CoLocation
import java.util.concurrent.CancellationException
import timber.log.Timber

private suspend fun awaitCoUpdate(
    co: CoLocation,
    request: LocationRequest,
    terminalReason: kotlin.jvm.internal.Ref.ObjectRef<String?>,
    gotLocation: kotlin.jvm.internal.Ref.ObjectRef<Location?>,
    stage: String,
) {
    try {
        val loc = co.getLocationUpdate(request)
        terminalReason.element = null
        gotLocation.element = loc
        Timber.tag("AssistantLocationPerm")
            .i("location stage=$stage success ${AssistantLocationPermission.summarizeFix(loc)}")
    } catch (e: CancellationException) {
        // Rethrown so cancellation reaches the caller rather than being logged as a failure.
        throw e
    } catch (e: Exception) {
        terminalReason.element = AssistantLocationPermission.formatApiFailure(e)
        Timber.tag("AssistantLocationPerm").w(e, "location stage=$stage ${terminalReason.element}")
    }
}
