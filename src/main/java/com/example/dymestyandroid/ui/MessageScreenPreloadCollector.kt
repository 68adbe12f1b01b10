package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.ui.viewmodel.MessageUiState
import com.example.dymestyandroid.ui.viewmodel.MessageViewModel

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

/** 消息列表滚动预加载收集器 */
private class MessageScreenPreloadCollector(
    private val viewModel: MessageViewModel,
    private val context: Context,
    private val uid: Long
) : FlowCollector<Triple<Int?, Int, MessageUiState>> {

    override suspend fun emit(value: Triple<Int?, Int, MessageUiState>) {
        val (lastIndex, size, state) = value
        // Load the next page once the last visible item is within 5 items of the end
        if (lastIndex != null &&
            size > 0 &&
            lastIndex >= size - 5 &&
            !state.lastPage &&
            !state.isLoading &&
            !state.isRefreshing
        ) {
            Timber.tag("MessageScreen").d("%s", "scroll preload: lastIdx=$lastIndex size=$size nextPage=${state.nextPage}")
            viewModel.loadMore(context, uid)
        }
    }
}
