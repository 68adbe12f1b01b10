/*
 * Turns LocationManager's callback API into a suspend call that waits for the first
 * network-provider fix. The listener stores that fix in got, unregisters itself and resumes the
 * coroutine, and cancellation also unregisters the listener. If registering for updates throws,
 * the reason goes into throwReason and the coroutine resumes at once with got unchanged. Otherwise
 * the call stays suspended until a fix arrives or the coroutine is cancelled.
 */
package com.example.dymestyandroid.assistant.location

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

private suspend fun awaitLmNetworkFix(
    got: kotlin.jvm.internal.Ref.ObjectRef<Location?>,
    stage: String,
    lm: LocationManager,
    throwReason: kotlin.jvm.internal.Ref.ObjectRef<String?>,
) {
    suspendCancellableCoroutine<Unit> { cont ->
        val listener =
            object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    got.element = location
                    runCatching { lm.removeUpdates(this) }
                    Timber.tag("AssistantLocationPerm")
                        .i(
                            "location stage=$stage success ${AssistantLocationPermission.summarizeFix(location)}",
                        )
                    // The isActive guard stops a second resume, for example when a callback
                    // arrives after cancellation has already begun.
                    if (cont.isActive) cont.resume(Unit)
                }

                override fun onProviderEnabled(provider: String) = Unit

                // A disabled provider is only logged and the wait goes on.
                override fun onProviderDisabled(provider: String) {
                    Timber.tag("AssistantLocationPerm")
                        .i("location stage=$stage providerDisabled provider=$provider")
                }

                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }

        cont.invokeOnCancellation {
            runCatching { lm.removeUpdates(listener) }
            Timber.tag("AssistantLocationPerm").i("location stage=$stage cancelled")
        }

        @Suppress("MissingPermission")
        runCatching {
            lm.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                0L,
                0f,
                listener,
                Looper.getMainLooper(),
            )
        }.onFailure { e ->
            throwReason.element = "request_throw type=${e.javaClass.simpleName} msg=${e.message}"
            Timber.tag("AssistantLocationPerm").w(e, "location stage=$stage ${throwReason.element}")
            if (cont.isActive) cont.resume(Unit)
        }
    }
}
