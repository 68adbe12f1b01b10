/*
 * Stand-in for CoLocation (com.patloew.colocation:colocation 1.1.0), which no registry serves.
 * It hands every call on to play-services-location (served): the fused location provider for
 * fixes and the settings client for the settings check. Only the members the app calls.
 */
package com.patloew.colocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await

/**
 * Every call goes to the play-services-location fused client or settings client. getLocationUpdate
 * takes the first fix from the updates flow, and ending that flow removes the callback. The
 * settings check maps a ResolvableApiException to Resolvable and any other failure to
 * NotResolvable.
 */
interface CoLocation {

    suspend fun getLastLocation(): Location?

    suspend fun getCurrentLocation(priority: Int): Location?

    suspend fun getLocationUpdate(locationRequest: LocationRequest): Location

    fun getLocationUpdates(locationRequest: LocationRequest): Flow<Location>

    suspend fun checkLocationSettings(locationRequest: LocationRequest): SettingsResult

    sealed class SettingsResult {
        object Satisfied : SettingsResult()
        class Resolvable(val exception: ResolvableApiException) : SettingsResult()
        class NotResolvable(val exception: Exception) : SettingsResult()
    }

    companion object {
        fun from(context: Context): CoLocation = CoLocationImpl(context.applicationContext)
    }
}

@SuppressLint("MissingPermission")
private class CoLocationImpl(private val context: Context) : CoLocation {
    private val fused = LocationServices.getFusedLocationProviderClient(context)
    private val settings = LocationServices.getSettingsClient(context)

    override suspend fun getLastLocation(): Location? = fused.lastLocation.await()

    override suspend fun getCurrentLocation(priority: Int): Location? {
        val cancel = CancellationTokenSource()
        return try {
            fused.getCurrentLocation(priority, cancel.token).await()
        } finally {
            // Runs whether the request finished, failed or was cancelled.
            cancel.cancel()
        }
    }

    override suspend fun getLocationUpdate(locationRequest: LocationRequest): Location =
        getLocationUpdates(locationRequest).first()

    override fun getLocationUpdates(locationRequest: LocationRequest): Flow<Location> = callbackFlow {
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.locations.forEach { trySend(it) }
            }
        }
        fused.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper()).await()
        awaitClose { fused.removeLocationUpdates(callback) }
    }

    override suspend fun checkLocationSettings(locationRequest: LocationRequest): CoLocation.SettingsResult =
        try {
            settings.checkLocationSettings(
                LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build(),
            ).await()
            CoLocation.SettingsResult.Satisfied
        } catch (e: ResolvableApiException) {
            CoLocation.SettingsResult.Resolvable(e)
        } catch (e: Exception) {
            CoLocation.SettingsResult.NotResolvable(e)
        }
}
