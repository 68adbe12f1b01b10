/*
 * Process-wide singleton holding two volatile flags that any thread can read without locking. The
 * private setters mean only begin and the reset methods change them, and each one writes both
 * flags.
 */
package com.example.dymestyandroid.assistant

/**
 * 交接期间的门控标志：[begin] 置位，[end] / [completeHandoff] 复位。
 */
object IntelligentAssistantHandoffGate {

    @Volatile
    var inProgress: Boolean = false
        private set

    /**
     * 与 [inProgress] 同起同落。
     */
    @Volatile
    var suppressComposeDisposeEnd: Boolean = false
        private set

    fun begin() {
        inProgress = true
        suppressComposeDisposeEnd = true
    }

    fun end() {
        // Delegates so both reset paths share one implementation.
        completeHandoff()
    }

    /** [end] 的别名。 */
    fun completeHandoff() {
        inProgress = false
        suppressComposeDisposeEnd = false
    }
}
