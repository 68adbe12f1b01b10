package com.example.dymestyandroid.utils

import android.content.Context
import com.example.dymestyandroid.audio.BluetoothScoController

/** Hard-stops Bluetooth SCO using the application context. */
internal suspend fun releaseScoForPlayback(context: Context) {
    BluetoothScoController.stopHard(context.applicationContext)
}
