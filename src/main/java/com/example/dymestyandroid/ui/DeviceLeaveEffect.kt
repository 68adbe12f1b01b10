/*
 * When the hosting composition leaves, logs the page exit through PageAlignLog and, only if
 * BleConnectionStatus reports a connection, asks bleManager to pause its background work.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.bluetooth.BleManager
import com.example.dymestyandroid.diag.PageAlignLog
import com.example.dymestyandroid.utils.BleConnectionStatus

class DeviceLeaveEffect(
    private val context: Context,
    private val bleManager: BleManager
) : DisposableEffectResult {

    override fun dispose() {
        PageAlignLog.leave(context, "app", "DeviceInfoViewController")

        if (BleConnectionStatus.isBleConnected(context)) {
            bleManager.pauseBackgroundWork()
        }
    }
}
