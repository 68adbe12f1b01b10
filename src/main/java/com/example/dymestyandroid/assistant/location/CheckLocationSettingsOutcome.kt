/*
 * Runs CoLocation's settings check for the request and turns any thrown exception into a failed
 * Result.
 */
package com.example.dymestyandroid.assistant.location

import com.google.android.gms.location.LocationRequest
import com.patloew.colocation.CoLocation

private suspend fun checkLocationSettingsOutcome(
    co: CoLocation,
    request: LocationRequest,
): Result<CoLocation.SettingsResult> = runCatching { co.checkLocationSettings(request) }
