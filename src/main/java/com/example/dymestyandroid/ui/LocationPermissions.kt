/*
 * Location runtime permission check shared by the assistant's location flow and the chat screens.
 */
package com.example.dymestyandroid.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** True when fine or coarse location is granted (either one is enough for a fix). */
fun hasLocationPermissions(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** The permissions the location prompt asks for: fine and coarse location. */
fun locationRuntimePermissionsArray(): Array<String> =
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
