/*
 * Asks for the Bluetooth runtime permissions (Android 12 and later) when the screen resumes and
 * they are missing, so the assistant can reach the glasses. The request is made at most once per
 * visit of the screen, so a refusal does not bring the dialog back on every resume.
 */
package com.example.dymestyandroid.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun EnsureBluetoothRuntimePermissionOnResume() {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val asked = remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || asked.value) {
                return@LifecycleEventObserver
            }
            val missing = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isNotEmpty()) {
                asked.value = true
                launcher.launch(missing.toTypedArray())
            }
        }
        owner.lifecycle.addObserver(observer)
        EnsureBluetoothRuntimePermissionOnResumeDisposable(owner, observer)
    }
}
