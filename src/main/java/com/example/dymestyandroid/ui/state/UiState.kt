/*
 * Composable factories that keep a state in a remembered MutableState and return a manager whose
 * lambdas read and write it, so updates made through the manager trigger recomposition.
 */
package com.example.dymestyandroid.ui.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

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
