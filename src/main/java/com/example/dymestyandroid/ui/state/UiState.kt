/*
 * Composable factories that keep a state in a remembered MutableState and return a manager whose
 * lambdas read and write it, so updates made through the manager trigger recomposition.
 */
package com.example.dymestyandroid.ui.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * UI状态包装类（带数据）：与 [SimpleUiState] 相同的加载 / 错误 / 成功标记，外加类型为 T 的数据。
 */
data class UiState<T>(
    val loading: Boolean = false,
    val data: T? = null,
    val error: String? = null,
    val success: Boolean = false
) {
    fun copyWithLoading(loading: Boolean): UiState<T> = copy(loading = loading)

    /** Leaves loading, error and success as they were. */
    fun copyWithData(data: T?): UiState<T> = copy(data = data)

    /** Clears loading; passing null removes the error. */
    fun copyWithError(error: String?): UiState<T> = copy(loading = false, error = error)

    /** Clears loading; an earlier error is kept. */
    fun copyWithSuccess(success: Boolean): UiState<T> = copy(loading = false, success = success)
}

/**
 * UI state management utilities for consistent state handling across the application
 */

@Composable
fun <T> rememberUiState(
    initialData: T? = null
): UiStateManager<T> {
    // initialData applies only on first composition, since remember has no key to reset it.
    val state = remember { mutableStateOf(UiState(data = initialData)) }
    
    return remember {
        UiStateManager(
            getState = { state.value },
            updateState = { state.value = it }
        )
    }
}

@Composable
fun rememberSimpleUiState(): SimpleUiStateManager {
    val state = remember { mutableStateOf(SimpleUiState()) }
    
    return remember {
        SimpleUiStateManager(
            getState = { state.value },
            updateState = { state.value = it }
        )
    }
}
