/*
 * Wraps a stored throwable so that calling the instance passes it to onError.
 */
package com.example.dymestyandroid.ui

private class CloudError(
    private val onError: (Throwable) -> Unit,
    private val e: Throwable
) {
    suspend operator fun invoke() {
        onError(e)
    }
}
