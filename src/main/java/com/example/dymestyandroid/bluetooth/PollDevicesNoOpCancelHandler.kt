/*
 * No-op cancellation handler used when resuming the device-polling continuation; it ignores the
 * cause.
 */
package com.example.dymestyandroid.bluetooth

/**
 * 轮询设备协程的取消处理。
 */
internal object PollDevicesNoOpCancelHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) = Unit
}
