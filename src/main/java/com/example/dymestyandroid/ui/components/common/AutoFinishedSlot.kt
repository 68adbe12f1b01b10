package com.example.dymestyandroid.ui.components.common

// MAX_HOLD 已触发后置位，不再重复 finish/cancel
internal class AutoFinishedSlot {
    /**
     * Set once max hold fires; later max hold calls then only log.
     */
    var done: Boolean = false
}
