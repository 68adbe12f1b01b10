/*
 * Passes false to the optional result callback when one is given.
 */
package com.example.dymestyandroid.ui

internal class StartCaptureResultFalse(
    private val onResult: ((Boolean) -> Unit)?
) {
    suspend fun run() {
        onResult?.invoke(false)
    }
}
