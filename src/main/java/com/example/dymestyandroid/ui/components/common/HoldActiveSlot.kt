package com.example.dymestyandroid.ui.components.common

/** 是否处于按住状态；同步读写，不经过 Compose state */
internal class HoldActiveSlot {
    /**
     * Starts false; maxHoldAutoFinish does nothing unless this is true.
     */
    var active = false
}
