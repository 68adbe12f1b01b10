/*
 * Asks CoLocation once for a current fix at the given priority and reports the outcome through two
 * shared Ref holders rather than a return value. On success gotLocation receives the fix and
 * terminalReason is cleared to null. A null result sets terminalReason to "success_null", and a
 * thrown exception stores a formatted failure reason. In both of those cases gotLocation is left
 * as it was.
 */
package com.example.dymestyandroid.assistant.location

import android.location.Location
import com.patloew.colocation.CoLocation
import java.util.concurrent.CancellationException
import timber.log.Timber

private suspend fun awaitCoCurrent(
    co: CoLocation,
    priority: Int,
    terminalReason: kotlin.jvm.internal.Ref.ObjectRef<String?>,
    stage: String,
    gotLocation: kotlin.jvm.internal.Ref.ObjectRef<Location?>,
) {
    try {
        val loc = co.getCurrentLocation(priority)
        if (loc != null) {
            terminalReason.element = null
            gotLocation.element = loc
            Timber.tag("AssistantLocationPerm")
                .i("location stage=$stage success ${AssistantLocationPermission.summarizeFix(loc)}")
        } else {
            terminalReason.element = "success_null"
            Timber.tag("AssistantLocationPerm").i("location stage=$stage success_null")
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine stops instead of having the
        // cancellation recorded as an API failure.
        throw e
    } catch (e: Exception) {
        terminalReason.element = AssistantLocationPermission.formatApiFailure(e)
        Timber.tag("AssistantLocationPerm").w(e, "location stage=$stage ${terminalReason.element}")
    }
}
