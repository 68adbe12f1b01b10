package com.example.dymestyandroid.ui.components.common

/** 是否正在等待最终转写结果；同步标志，不经过 Compose state */
internal class AwaitingFinalSlot {
    /**
     * Plain field, so a write is seen at once without recomposition.
     */
    var awaiting = false
}
