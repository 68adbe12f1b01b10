/*
 * Holds a process-wide flag that records whether the automatic request has already been made.
 */
package com.example.dymestyandroid.ui

/** 每進程僅在首次自動請求一次 */
internal object PermissionRequestGate {
    /**
     * Volatile, so a write from one thread is visible to reads on other threads.
     */
    @Volatile
    var requestedInCurrentProcess = false
}
