/*
 * No-op cancellation handler for resuming after a failed scan; it ignores the cause.
 */
package com.example.dymestyandroid.bluetooth

/**
 * 扫描失败时的协程取消处理。
 */
internal object ScanFailedNoOpCancelHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) = Unit
}
