/*
 * Calling the instance simply runs the stored onFinished callback each time.
 */
package com.example.dymestyandroid.ui

private class CloudFinished(
    private val onFinished: () -> Unit
) {
    suspend operator fun invoke() {
        onFinished()
    }
}
