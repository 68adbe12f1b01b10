/*
 * Each invocation reports a progress value of 100 through the stored onProgress callback.
 */
package com.example.dymestyandroid.ui

private class CloudProgressComplete(
    private val onProgress: (Int) -> Unit
) {
    suspend operator fun invoke() {
        onProgress(100)
    }
}
