/*
 * Generic manager whose state also carries data of type T, and whose setters read through getState
 * and write a modified copy through updateState. executeAsync turns loading on around a suspend
 * operation and passes its result or failure to callbacks.
 */
package com.example.dymestyandroid.ui.state

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * UI state manager that provides common operations for state manipulation
 */
class UiStateManager<T>(
    private val getState: () -> UiState<T>,
    private val updateState: (UiState<T>) -> Unit
) {
    
    val current: UiState<T> get() = getState()

    fun setLoading(loading: Boolean) {
        updateState(getState().copyWithLoading(loading))
    }

    fun setData(data: T) {
        // Storing data also clears loading in the same single write, so observers never see the
        // new data with loading still set.
        updateState(getState().copyWithData(data).copyWithLoading(false))
    }

    fun setError(error: String?) {
        updateState(getState().copyWithError(error))
    }

    fun setSuccess(success: Boolean) {
        updateState(getState().copyWithSuccess(success))
    }

    fun reset() {
        updateState(UiState())
    }

    suspend fun <R> executeAsync(
        scope: CoroutineScope,
        onLoading: (Boolean) -> Unit = { setLoading(it) },
        operation: suspend () -> R,
        onSuccess: (R) -> Unit = {},
        onError: (Throwable) -> Unit = { error -> setError(error.message ?: "Unknown error") }
    ) {
        onLoading(true)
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
