/*
 * Wraps a state held elsewhere behind a getter and a setter lambda, so each change reads the
 * current value and writes back an updated copy. executeAsync brackets a suspend operation with
 * loading on and off, and passes its result or failure to callbacks.
 */
package com.example.dymestyandroid.ui.state

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Simplified UI state manager that only handles loading, error, and success states
 */
class SimpleUiStateManager(
    private val getState: () -> SimpleUiState,
    private val updateState: (SimpleUiState) -> Unit
) {
    
    val current: SimpleUiState get() = getState()

    fun setLoading(loading: Boolean) {
        updateState(getState().copyWithLoading(loading))
    }

    fun setError(error: String?) {
        updateState(getState().copyWithError(error))
    }

    fun setSuccess(success: Boolean, message: String? = null) {
        updateState(getState().copyWithSuccess(success, message))
    }

    fun reset() {
        updateState(SimpleUiState())
    }

    suspend fun <R> executeAsync(
        scope: CoroutineScope,
        onLoading: (Boolean) -> Unit = { setLoading(it) },
        operation: suspend () -> R,
        onSuccess: (R) -> Unit = {},
        onError: (Throwable) -> Unit = { error -> setError(error.message ?: "Unknown error") }
    ) {
        onLoading(true)
        // onSuccess runs inside the try, so an exception it throws, other than cancellation, also reaches onError, and
        // finally clears loading on either path.
        try {
            val result = operation()
            onSuccess(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            onError(e)
        } finally {
            onLoading(false)
        }
    }
}
