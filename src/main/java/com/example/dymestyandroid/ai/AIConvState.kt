package com.example.dymestyandroid.ai

/** High-level conversation state. */
enum class AIConvState {
    /**
     * Declaration order sets each ordinal, so reordering changes any ordinal-based comparison.
     */
    IDLE,
    CONNECTING,
    ACTIVE,
}
