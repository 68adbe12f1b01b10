/*
 * Holds one process-wide flag that any caller may read but only begin and complete can change.
 */
package com.example.dymestyandroid.assistant

import timber.log.Timber

/**
 * [begin] 置位、[complete] 复位；置位期间抑制 compose dispose 时的 end。
 */
object AssistantCallNavigationGate {
    /**
     * Volatile, so a change made on one thread is seen by readers on other threads without
     * locking.
     */
    @Volatile
    var suppressComposeDisposeEnd = false
        private set

    fun begin() {
        suppressComposeDisposeEnd = true
        Timber.tag("AssistantCallNav").d("gate begin suppress=true")
    }

    fun complete() {
        // If the flag is already down, complete does nothing, so repeated calls log only once.
        if (suppressComposeDisposeEnd) {
            suppressComposeDisposeEnd = false
            Timber.tag("AssistantCallNav").d("gate complete suppress=false")
        }
    }
}
