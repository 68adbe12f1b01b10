/*
 * Deactivates an account on the server and exposes the progress as a state flow. deactivateAccount
 * first sets loading, then calls the deactivate endpoint in a coroutine. A non-200 code or a
 * thrown exception ends with loading off and an error message. On success it tries a Google
 * sign-out, whose failure is only logged, then clears the local session and sets success. reset
 * returns the screen to idle, and clearError dismisses only the message.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.deactivateBody
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.auth.AuthSession
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class LogOffViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(LogOffUiState())
    val uiState: StateFlow<LogOffUiState> = _uiState.asStateFlow()

    private val service: Service = ApiProvider.service

    fun deactivateAccount(context: Context, uid: Long) {
        // Clearing error and success here keeps a result from an earlier attempt from showing
        // while this one runs.
        _uiState.value = _uiState.value.copy(loading = true, error = null, success = false)

        viewModelScope.launch {
            try {
                val resp = service.deactivate(deactivateBody(uid)).handle()
                if (resp.code != 200) {
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = resp.message ?: "注销失败"
                    )
                    return@launch
                }

                // 注销成功：清理 Google 登录状态（如果有）
                try {
                    // This runs only after the server confirms deactivation and sits inside its
                    // own try, so a Google failure cannot block the success state.
                    GoogleSignIn.getClient(
                        context,
                        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
                    ).signOut().await()
                } catch (e: Exception) {
                    Timber.tag("LogOffViewModel").w(e, "%s", "Google sign out failed")
                }

                // 统一走清理本地登录态逻辑
                AuthSession.clearLocalSession(context)

                _uiState.value = _uiState.value.copy(
                    loading = false,
                    success = true
                )
            } catch (e: Exception) {
                Timber.tag("LogOffViewModel").e(e, "%s", "❌ deactivateAccount failed")
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = e.message ?: "注销失败"
                )
            }
        }
    }

    fun reset() {
        _uiState.value = LogOffUiState()
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
