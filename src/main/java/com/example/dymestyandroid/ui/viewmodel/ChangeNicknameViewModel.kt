/*
 * Drives the nickname-change screen through one StateFlow: loadNickname fills the field from the
 * stored user, and updateNickname checks input, sends the update, saves the returned user to
 * UserPrefs and marks success or an error. Each change copies the current state, so fields not
 * named keep their values.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UpdateUserInfoRequest
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.storage.UserPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class ChangeNicknameViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(ChangeNicknameUiState())
    val uiState: StateFlow<ChangeNicknameUiState> = _uiState.asStateFlow()

    private val service = ApiProvider.service

    fun loadNickname(context: Context) {
        viewModelScope.launch {
            val user = UserPrefs.loadUser(context)
            // A missing stored user gives an empty nickname, not null.
            _uiState.value = _uiState.value.copy(nickname = user?.nickname ?: "")
        }
    }

    fun updateNickname(context: Context, userId: Long, nickname: String) {
        // Blank or whitespace-only input sends nothing and leaves loading and success unchanged.
        if (nickname.isBlank()) {
            _uiState.value = _uiState.value.copy(error = null)
            return
        }
        // Counts UTF-16 chars of the raw input: 20 passes, 21 is rejected before any request.
        if (nickname.length > 20) {
            _uiState.value = _uiState.value.copy(
                error = "Length cannot exceed 20 characters"
            )
            return
        }
        // Set before launching so progress shows and a stale success or error is dropped.
        _uiState.value = _uiState.value.copy(loading = true, error = null, success = false)
        viewModelScope.launch {
            try {
                val req = UpdateUserInfoRequest(
                    userId = userId.toInt(),
                    nickname = nickname
                )
                val res = service.updateUserInfo(req).handle()
                val user = res.data
                // A response without user data counts as failure, and no prefs are written.
                if (user == null) {
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = "更新失败"
                    )
                    return@launch
                }

                // Only 0 or 1 are stored as the profile completion flag
                val completed = user.profileCompleted?.takeIf { it in 0..1 }
                UserPrefs.saveUser(
                    ctx = context,
                    id = user.id,
                    nickname = user.nickname,
                    email = user.email,
                    profileCompleted = completed
                )

                // Falls back to the typed text when the returned user has no nickname.
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    success = true,
                    nickname = user.nickname ?: nickname
                )
            } catch (e: Exception) {
                Timber.tag("ChangeNicknameViewModel").e(e, "%s", "❌ updateNickname failed")
                // Any exception from the request or saving ends loading, showing its message when
                // present.
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = e.message ?: "更新失败"
                )
            }
        }
    }

    fun reset() {
        _uiState.value = ChangeNicknameUiState()
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
