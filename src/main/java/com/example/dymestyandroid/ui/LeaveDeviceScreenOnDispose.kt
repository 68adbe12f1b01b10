/*
 * Runs when the device screen's Compose effect is disposed. It first records a page-leave
 * diagnostic for the app module under the page name DeviceInfoViewController. It then pauses the
 * injected BleManager's background work, but only while Bluetooth is reported connected.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.bluetooth.BleManager
import com.example.dymestyandroid.diag.PageAlignLog
import com.example.dymestyandroid.utils.BleConnectionStatus

/**
 * 离开设备页时的清理动作（Compose Dispose 回调）：
 * - 写出离开诊断；
 * - 蓝牙仍连接时，使用注入的 BleManager 暂停后台任务。
 *
 */
class LeaveDeviceScreenOnDispose(
    private val context: Context,
    private val bleManager: BleManager
) : DisposableEffectResult {
    override fun dispose() {
        PageAlignLog.leave(
            context = context,
            module = "app",
            page = "DeviceInfoViewController"
        )
        if (BleConnectionStatus.isBleConnected(context)) {
            bleManager.pauseBackgroundWork()
        }
    }
}
