/*
 * No-op cancellation handler for a third resume of the specific-device scan; ignores the cause.
 */
package com.example.dymestyandroid.bluetooth

/**
 * 指定设备扫描协程的 resume 取消处理。
 */
internal object ScanSpecificDeviceNoOpCancelHandlerThird : (Throwable) -> Unit {
    override fun invoke(it: Throwable) = Unit
}
