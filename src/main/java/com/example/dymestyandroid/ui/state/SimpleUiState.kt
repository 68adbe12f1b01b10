/*
 * Immutable status record whose helpers return modified copies; isIdle is true only when nothing
 * is loading, no error is set and success is false.
 */
package com.example.dymestyandroid.ui.state

/**
 * UI状态包装类
 * 用于统一管理UI状态的逻辑
 */
data class SimpleUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
    val message: String? = null
) {
    /**
     * 状态是否为空闲
     */
    val isIdle: Boolean
        get() = !loading && error == null && !success
        
    /**
     * 创建加载状态
     */
    fun copyWithLoading(loading: Boolean): SimpleUiState {
        return copy(loading = loading)
    }
    
    /**
     * 创建错误状态
     */
    fun copyWithError(error: String?): SimpleUiState {
        // Leaves success and message untouched, so an earlier success survives an error.
        return copy(loading = false, error = error)
    }
    
    /**
     * 创建成功状态
     */
    fun copyWithSuccess(success: Boolean, message: String? = null): SimpleUiState {
        // Keeps any earlier error, so isIdle stays false while it is set.
        return copy(
            loading = false, 
            success = success, 
            message = message
        )
    }
    
    /**
     * 重置状态
     */
    fun reset(): SimpleUiState {
        return SimpleUiState()
    }
}
