/*
 * Each invocation forwards the pct fixed at construction to the stored onProgress callback.
 */
package com.example.dymestyandroid.ui

private class CloudProgressUpdate(
    private val onProgress: (Int) -> Unit,
    private val pct: Int
) {
    suspend operator fun invoke() {
        onProgress(pct)
    }
}
