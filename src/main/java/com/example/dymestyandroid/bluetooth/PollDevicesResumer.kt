/*
 * Callback that hands a found set of Bluetooth devices to a suspended caller by resuming its
 * continuation, with a no-op cancellation handler.
 */
package com.example.dymestyandroid.bluetooth

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.CancellableContinuation

/**
 * 轮询设备协程的 resume 回调实现。
 */
internal class PollDevicesResumer(
    private val continuation: CancellableContinuation<Set<BluetoothDevice>>
) : (Set<BluetoothDevice>) -> Unit {
    override fun invoke(result: Set<BluetoothDevice>) {
        // Skips the resume if the caller was already resumed or cancelled, since resuming twice
        // throws.
        if (continuation.isActive) {
            continuation.resume(result, PollDevicesNoOpCancelHandler)
        }
    }
}
