/*
 * Runs a suspending API call and reports the outcome as a Boolean, with callbacks, in four
 * variants that differ in how they touch UI state. Three variants pass the response through handle
 * and treat code 200 as success. executeWithErrorEvent leaves that decision to
 * handleWithErrorEvent. The UiStateManager variants set loading to true before the call and back
 * to false in finally, so loading is cleared on every exit path. executeSilent updates no state at
 * all.
 */
package com.example.dymestyandroid.utils

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.api.handleWithErrorEvent
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import com.example.dymestyandroid.ui.state.UiStateManager

import kotlinx.coroutines.CoroutineScope

/**
 * API调用工具类
 * 提供统一的API调用方式
 */
object ApiCallUtils {
    
    /**
     * 执行API调用的通用方法（带状态管理）
     */
    suspend fun <T> execute(
        scope: CoroutineScope,
        uiState: UiStateManager<T>,
        apiCall: suspend () -> ApiResponse<T>,
        onSuccess: (T) -> Unit,
        onError: ((String) -> Unit)? = null
    ): Boolean {
        // The finally block lowers this flag again even after an early return or a caught
        // exception.
        uiState.setLoading(true)
        try {
            val response = handle(apiCall())
            if (response.code == 200) {
                uiState.setData(response.data)
                // If onSuccess throws, the catch below records an error even though setData has
                // already stored the data.
                onSuccess(response.data)
                return true
            } else {
                // A non-200 response with a null message falls back to the generic text; for
                // example, code 500 with a null message yields 请求失败.
                val errorMsg = response.message ?: "请求失败"
                uiState.setError(errorMsg)
                onError?.invoke(errorMsg)
                return false
            }
        } catch (e: Exception) {
            val errorMsg = e.message ?: "网络错误"
            uiState.setError(errorMsg)
            onError?.invoke(errorMsg)
            return false
        } finally {
            uiState.setLoading(false)
        }
    }
    
    /**
     * 执行API调用的通用方法（简单列表刷新等）
     */
    suspend fun <T> executeSimple(
        scope: CoroutineScope,
        uiState: SimpleUiStateManager,
        apiCall: suspend () -> ApiResponse<T>,
        onSuccess: (T) -> Unit,
        onError: ((String) -> Unit)? = null,
        manageLoading: Boolean = true
    ): Boolean {
        // When manageLoading is false, neither this step nor the finally block touches the loading
        // flag.
        if (manageLoading) {
            uiState.setLoading(true)
        }
        try {
            val response = handle(apiCall())
            if (response.code == 200) {
                // This manager is not generic over T, so only a success flag is stored and the
                // data goes to onSuccess alone.
                uiState.setSuccess(true)
                onSuccess(response.data)
                return true
            } else {
                val errorMsg = response.message ?: "请求失败"
                uiState.setError(errorMsg)
                onError?.invoke(errorMsg)
                return false
            }
        } catch (e: Exception) {
            val errorMsg = e.message ?: "网络错误"
            uiState.setError(errorMsg)
            onError?.invoke(errorMsg)
            return false
        } finally {
            if (manageLoading) {
                uiState.setLoading(false)
            }
        }
    }
    
    /**
     * 执行API调用的通用方法（带错误事件分发）
     */
    suspend fun <T> executeWithErrorEvent(
        scope: CoroutineScope,
        uiState: UiStateManager<T>,
        apiCall: suspend () -> ApiResponse<T>,
        onSuccess: (T) -> Unit
    ): Boolean {
        uiState.setLoading(true)
        try {
            val response = apiCall()
            // The lambda runs inside handleWithErrorEvent, which also receives scope.
            val success = response.handleWithErrorEvent({ data ->
                uiState.setData(data)
                onSuccess(data)
            }, scope)
            // The response message is not read here, so every failure reported through the Boolean
            // gets the same generic text.
            if (!success) {
                uiState.setError("请求失败")
            }
            return success
        } catch (e: Exception) {
            uiState.setError(e.message ?: "网络错误")
            return false
        } finally {
            uiState.setLoading(false)
        }
    }
    
    /**
     * 静默API调用（不更新UI状态）
     */
    suspend fun <T> executeSilent(
        apiCall: suspend () -> ApiResponse<T>,
        onSuccess: (T) -> Unit,
        onError: ((String) -> Unit)? = null
    ): Boolean {
        try {
            // With no state manager involved, onError and the false return are the only ways a
            // failure is reported.
            val response = handle(apiCall())
            if (response.code == 200) {
                onSuccess(response.data)
                return true
            } else {
                val errorMsg = response.message ?: "请求失败"
                onError?.invoke(errorMsg)
                return false
            }
        } catch (e: Exception) {
            val errorMsg = e.message ?: "网络错误"
            onError?.invoke(errorMsg)
            return false
        }
    }

    /**
     * 模板页所需的会员时长数据（其中 tier 决定能否新建模板）
     */
    suspend fun fetchTemplateData(): ApiResponse<UserRecordTimeData> =
        ApiProvider.service.getUserRecordTime()
}
