package com.example.dymestyandroid.ui.components.common

/**
 * 收尾协程的代次计数（与 [EndJobSlot] 成对）。
 */
internal class EndJobGenSlot {
    /**
     * Plain mutable Int, not Compose state; changes cause no recomposition.
     */
    var gen = 0
}
