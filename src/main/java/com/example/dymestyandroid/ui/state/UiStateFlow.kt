/*
 * Keeps a UiState<T> in a MutableStateFlow exposed read-only as state; each setter derives a copy
 * with UiState's helpers and assigns it, so collectors see the newest value.
 */
package com.example.dymestyandroid.ui.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * UI状态管理工具类
 * 用于管理异步操作的状态变化
 */
class UiStateFlow<T>(
    initialValue: UiState<T> = UiState()
) {
    private val _state = MutableStateFlow(initialValue)
    val state: StateFlow<UiState<T>> = _state.asStateFlow()
    
    /**
     * 获取当前状态
     */
    val current: UiState<T>
        get() = _state.value
        
    /**
     * 设置加载状态
     */
    fun setLoading(loading: Boolean) {
        _state.value = _state.value.copyWithLoading(loading)
    }
    
    /**
     * 设置数据
     */
    fun setData(data: T?) {
        // Both changes land in one assignment, so observers never see new data with loading still
        // true.
        _state.value = _state.value.copyWithData(data).copyWithLoading(false)
    }
    
    /**
     * 设置错误状态
     */
    fun setError(error: String?) {
        _state.value = _state.value.copyWithError(error)
    }
    
    /**
     * 设置成功状态
     */
    fun setSuccess(success: Boolean) {
        _state.value = _state.value.copyWithSuccess(success)
    }
    
    /**
     * 重置状态
     */
    fun reset() {
        // Uses a default UiState, not the initialValue given to the constructor.
        _state.value = UiState()
    }
}
