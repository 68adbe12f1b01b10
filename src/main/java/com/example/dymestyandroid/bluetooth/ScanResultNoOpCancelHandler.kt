/*
 * No-op cancellation handler for resuming on a matching scan result; it ignores the cause.
 */
package com.example.dymestyandroid.bluetooth

/**
 * 扫描结果协程取消处理。
 */
internal object ScanResultNoOpCancelHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) = Unit
}
