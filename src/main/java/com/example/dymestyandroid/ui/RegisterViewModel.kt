/*
 * Drives a register and password-reset screen through one state flow. sendCode asks for an emailed
 * code, then runs a 60-second countdown that blocks resends. submit either resets the password, or
 * registers, logs in and stores the user. Both run in viewModelScope, and their failures go
 * through handleAuthFailure. A 404 ApiException there sets a dialog flag, and any other error
 * becomes a toast that the UI clears with clearToast.
 */
package com.example.dymestyandroid.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.ApiException
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.model.User
import com.example.dymestyandroid.repository.AuthRepository
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.state.RegisterUiState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(application: Application, private val repo: AuthRepository): AndroidViewModel(application) {
    private val _ui = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _ui

    fun sendCode(mail: String, isRegister: Boolean) {
        // Resends are ignored while a send is in flight or while the countdown is above zero.
        if (_ui.value.sending || _ui.value.countdown > 0) return
        viewModelScope.launch {
            runCatching {
                _ui.update { it.copy(sending = true) }
                repo.sendVerificationMail(mail, isRegister)
                toastOnce("Verification code sent")
                // startCountDown suspends for about 60 seconds inside this block, so sending stays
                // true until the countdown ends.
                startCountDown()
            }.onFailure { handleAuthFailure(it, "Send failed") }
            // This runs after success or failure, so sending is always cleared. After a successful
            // send, that happens only once the countdown has finished.
            _ui.update { it.copy(sending = false) }
        }
    }

    fun submit(isRegister: Boolean, mail: String, code: String, pwd: String) {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true) }
            // Set inside runCatching and read in onSuccess. For a password reset they stay null
            // and false.
            var loginResult: User? = null
            var granted = false
            runCatching {
                if (!isRegister) {
                    repo.resetPassword(mail, code, pwd)
                } else {
                    TokenManager.clearToken()
                    val model = Build.MODEL ?: "Unknown"
                    val osVer = Build.VERSION.RELEASE ?: "Unknown"
                    val regResp = repo.register(mail, code, pwd, model, osVer)
                    granted = regResp.grantedRegistrationTrial7d
                    // If login throws after register succeeded, the whole block fails, and the UI
                    // gets a toast and no success flag.
                    loginResult = repo.login(mail, pwd, model, osVer)
                    loginResult?.let { saveUser(it) }
                    if (granted) {
                        // This is reached only after register, login and saveUser have all
                        // returned without throwing.
                        UserPrefs.setPendingRegisterVipGift(getApplication<Application>(), true)
                    }
                }
            }.onSuccess {
                _ui.update {
                    it.copy(
                        loading = false,
                        success = true,
                        grantedRegistrationTrial7d = granted,
                        registeredUser = loginResult
                    )
                }
            }.onFailure {
                handleAuthFailure(it, "Failed")
                _ui.update { it.copy(loading = false) }
            }
        }
    }

    private suspend fun saveUser(u: User) {
        // Only 0 or 1 are valid flags; anything else is stored as 0
        UserPrefs.saveUser(getApplication<Application>(), u.id, u.nickname, u.email, profileCompleted = u.profileCompleted?.takeIf { it in 0..1 } ?: 0)
    }

    private fun toastOnce(msg: String) {
        _ui.update { it.copy(toast = msg) }
    }

    private fun handleAuthFailure(error: Throwable, fallback: String) {
        // A 404 shows no toast. emailNotFound stays true until dismissEmailNotFoundDialog.
        if (error is ApiException && error.code == 404) {
            _ui.update { it.copy(showEmailNotFoundDialog = true) }
            return
        }
        // A null or blank message falls back, so an exception with message "" shows "Failed".
        val message = error.message?.takeIf { it.isNotBlank() } ?: fallback
        toastOnce(message)
    }

    fun dismissEmailNotFoundDialog() {
        _ui.update { it.copy(showEmailNotFoundDialog = false) }
    }

    fun clearToast() {
        _ui.update { it.copy(toast = null) }
    }

    private suspend fun startCountDown() {
        // Publishes 60, 59, down to 1, one per second. The final 0 lets sendCode run again.
        for (i in 60 downTo 1) {
            _ui.update { it.copy(countdown = i) }
            delay(1000)
        }
        _ui.update { it.copy(countdown = 0) }
    }
}
