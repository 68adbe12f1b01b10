package com.example.dymestyandroid.debug

/**
 * Flag for Assistant Enter/history jank optimizations.
 */
object AssistantEnterJankOptGate {
    /**
     * Compile-time constant: changing it needs a rebuild.
     */
    const val ENABLED: Boolean = true
}
