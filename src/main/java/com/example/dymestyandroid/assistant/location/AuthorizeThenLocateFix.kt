/*
 * Suspending wrapper that hands the app context and trace unchanged to
 * AssistantLocationPermission.requestSingleFix and returns its nullable Location.
 */
package com.example.dymestyandroid.assistant.location

import android.content.Context
import android.location.Location

private suspend fun authorizeThenLocateFix(
    appCtx: Context,
    trace: AssistantLocationPermission.LocateTrace,
): Location? = AssistantLocationPermission.requestSingleFix(appCtx, trace)
