package com.example.dymestyandroid.utils

import android.content.Context
import com.example.dymestyandroid.audio.BluetoothScoController

private suspend fun startBluetoothSco(context: Context): Boolean {
    // Passes the application context, never the caller's possibly short-lived one.
    return BluetoothScoController.start(context.applicationContext)
}
