/*
 * Passes true to the optional result callback; a null callback does nothing.
 */
package com.example.dymestyandroid.ui

internal class StartCaptureResultTrue(
    private val onResult: ((Boolean) -> Unit)?
) {
    suspend fun run() {
        onResult?.invoke(true)
    }
}
