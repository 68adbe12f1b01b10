package com.example.dymestyandroid.ui

/**
 * Reports download progress to the callback
 */
internal fun reportProgress(onProgress: (Int) -> Unit, progress: Int) {
    // Progress is passed through unchanged, with no clamping or range check.
    onProgress(progress)
}
