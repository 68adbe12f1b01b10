/*
 * Passes false to the optional result callback; nothing happens if null.
 */
package com.example.dymestyandroid.ui

internal class StartCaptureDeniedThird(
    private val onResult: ((Boolean) -> Unit)?
) {
    suspend fun run() {
        onResult?.invoke(false)
    }
}
