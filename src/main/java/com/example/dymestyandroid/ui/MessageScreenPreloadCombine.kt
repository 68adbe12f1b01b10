package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.MessageUiState

private suspend fun combinePreloadState(
    lastIndex: Int?,
    state: MessageUiState
): Triple<Int?, Int, MessageUiState> {
    return Triple(lastIndex, state.items.size, state)
}
