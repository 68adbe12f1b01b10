/*
 * Scan callback that waits for one target address. On a match it stops the scan held in a shared
 * Ref, asks the manager to connect and resumes the waiting caller with true. A failed scan resumes
 * it with false instead.
 */
package com.example.dymestyandroid.bluetooth

import android.Manifest
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import timber.log.Timber

/**
 * 优先扫描回调：用于连接单个目标设备。
 */
class PriorityScanCallback(
    private val targetAddress: String,
    private val manager: BleManager,
    private val priorityScanCallback: Ref.ObjectRef<ScanCallback?>,
    private val continuation: CancellableContinuation<Boolean>
) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        // Results with no device are skipped; the address match ignores case, so "aa:bb" matches
        // "AA:BB".
        result?.device?.let { device ->
            if (device.address.equals(targetAddress, true)) {
                Timber.tag("BleManager").d("🎯 找到目标设备: ${device.address}")
                try {
                    // stopScan runs only with BLUETOOTH_SCAN granted; if it throws, the error is
                    // logged and the connect still goes ahead.
                    if (ActivityCompat.checkSelfPermission(
                            manager.context,
                            Manifest.permission.BLUETOOTH_SCAN
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        manager.scanner?.stopScan(priorityScanCallback.element)
                    }
                } catch (e: Exception) {
                    Timber.tag("BleManager").e(e, "%s", "停止优先扫描失败")
                }
                manager.connect(device)
                if (continuation.isActive) {
                    continuation.resume(true, ScanResultNoOpCancelHandler)
                }
            }
        }
    }

    override fun onScanFailed(errorCode: Int) {
        Timber.tag("BleManager").e("优先扫描失败: $errorCode")
        if (continuation.isActive) {
            continuation.resume(false, ScanFailedNoOpCancelHandler)
        }
    }
}
