/*
 * Invoking the holder runs its optional callback, or does nothing when unset.
 */
package com.example.dymestyandroid.ui

/**
 * 持有排程入场状态推进回调；调用时若已设置则执行。
 */
internal class ScheduleEntryAdvanceHolder {
    var fn: (() -> Unit)? = null
    operator fun invoke() {
        fn?.invoke()
    }
}
