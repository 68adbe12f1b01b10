/*
 * Each invocation reports a progress value of -1 through the stored onProgress callback.
 */
package com.example.dymestyandroid.ui

private class CloudProgressReset(
    private val onProgress: (Int) -> Unit
) {
    suspend operator fun invoke() {
        onProgress(-1)
    }
}
