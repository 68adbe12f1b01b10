/*
 * Drives the login screen for email/password and Google sign-in: each flow marks the state as
 * loading, calls AuthRepository on viewModelScope, rejects a user whose id is 0, saves the user
 * through UserPrefs and then re-reads UserPrefs until the stored id matches. Only after that check
 * does finishLoginSuccess set isSuccess and start finishLoginSuccessAction, so the screen
 * collecting uiState reacts to the flag rather than being navigated from here. Every failure path,
 * including thrown exceptions, clears isLoading and sets errorMessage, which clearToast later
 * resets.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.model.User
import com.example.dymestyandroid.repository.AuthRepository
import com.example.dymestyandroid.storage.UserPrefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class LoginViewModel(
    private val repository: AuthRepository
) : ViewModel() {

    /**
     * Single mutable source of screen state; every update copies the previous value so fields such
     * as user or isSuccess survive partial changes.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * 执行登录
     * 
     * 注意：只负责网络请求和数据保存，不直接进行页面跳转。
     * 登录成功时设置 uiState.isSuccess，页面跳转由 LoginScreen 处理。
     */
    fun login(ctx: Context, email: String, pwd: String) {
        // Set before launching, so the loading state is visible at once, even before the coroutine
        // starts.
        _uiState.value = _uiState.value.copy(loading = true)
        viewModelScope.launch {
            try {
                val deviceModel = Build.MODEL
                val osVersion = Build.VERSION.RELEASE
                
                Timber.tag("LoginViewModel").d("🔄 开始登录: email=$email, device=$deviceModel, version=$osVersion")
                
                // 1. 调用登录API
                val user = repository.login(email, pwd, deviceModel, osVersion)
                
                // 2. 验证用户数据
                Timber.tag("LoginViewModel").d("📦 登录API返回的用户数据:")
                Timber.tag("LoginViewModel").d("   → id: ${user.id}")
                Timber.tag("LoginViewModel").d("   → email: ${user.email}")
                Timber.tag("LoginViewModel").d("   → nickname: ${user.nickname}")
                Timber.tag("LoginViewModel").d("   → 完整对象: $user")
                
                // An id of 0 is treated as an unusable user; the flow stops here without saving
                // anything.
                if (user.id == 0L) {
                    Timber.tag("LoginViewModel").e("❌ 用户ID无效: id=${user.id}")
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        toast = "登录失败：用户ID无效"
                    )
                    return@launch
                }
                
                // 3. 保存用户数据到本地
                Timber.tag("LoginViewModel").d("💾 开始保存用户数据到本地: id=${user.id}, email=${user.email}, nickname=${user.nickname}")
                // profileCompleted is stored too, but the read-back below compares only the id.
                UserPrefs.saveUser(ctx, user.id, user.nickname, user.email, profileCompleted = user.profileCompleted)
                
                // 4. 验证数据是否保存成功
                var savedUser: com.example.dymestyandroid.storage.UserPrefs.User? = null
                var retryCount = 0
                // 重试机制，最多重试20次，每次延迟50ms
                while (retryCount < 20 && (savedUser == null || savedUser.id != user.id)) {
                    savedUser = UserPrefs.loadUser(ctx)
                    if (savedUser != null && savedUser.id == user.id) {
                        break
                    }
                    retryCount++
                    delay(50) // 延迟50ms后重试
                }
                
                // Success is decided by the stored id equalling the returned one, not by the
                // saveUser call itself.
                if (savedUser != null && savedUser.id == user.id) {
                    Timber.tag("LoginViewModel").d("✅ 用户数据已保存并验证: id=${savedUser.id}, email=${savedUser.email}")
                    finishLoginSuccess(ctx, user)
                } else {
                    Timber.tag("LoginViewModel").e("❌ 用户数据保存失败或验证失败: savedUser=$savedUser, expectedId=${user.id}")
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        toast = "登录失败：数据保存失败"
                    )
                    return@launch
                }
            } catch (e: Exception) {
                Timber.tag("LoginViewModel").e(e, "%s", "❌ 登录失败")
                // Falls back to a fixed message when the exception carries none.
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    toast = e.message ?: "登录失败"
                )
            }
        }
    }

    fun loginWithGoogle(
        ctx: Context,
        email: String,
        attemptId: String
    ) {
        _uiState.value = _uiState.value.copy(loading = true)
        viewModelScope.launch {
            try {
                val deviceModel = Build.MODEL
                val osVersion = Build.VERSION.RELEASE
                // Stage markers are keyed by attemptId, so one Google attempt can be followed
                // across the backend, save and failure steps.
                GoogleLoginDebug.stage(ctx, attemptId, "google_backend_start", "email=$email device=$deviceModel version=$osVersion")
                val user = repository.loginWithGoogle(email, deviceModel, osVersion)
                if (user.id == 0L) {
                    GoogleLoginDebug.stage(ctx, attemptId, "google_auth_failed", "stage=backend exception=InvalidUserId id=${user.id}")
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        toast = "登录失败：用户ID无效"
                    )
                    return@launch
                }
                UserPrefs.saveUser(ctx, user.id, user.nickname, user.email, profileCompleted = user.profileCompleted)
                var savedUser: com.example.dymestyandroid.storage.UserPrefs.User? = null
                var retryCount = 0
                while (retryCount < 20 && (savedUser == null || savedUser.id != user.id)) {
                    savedUser = UserPrefs.loadUser(ctx)
                    if (savedUser != null && savedUser.id == user.id) break
                    retryCount++
                    delay(50)
                }
                // Same read-back check as the password flow, inverted so that the failure path
                // returns early.
                if (savedUser == null || savedUser.id != user.id) {
                    GoogleLoginDebug.stage(ctx, attemptId, "google_auth_failed", "stage=save_user exception=VerifyFailed")
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        toast = "登录失败：数据保存失败"
                    )
                    return@launch
                }
                // Only the Google flow forwards grantedRegistrationTrial7d; the password flow
                // relies on the default false, so it never sets the pending gift flag.
                finishLoginSuccess(ctx, user, user.grantedRegistrationTrial7d)
            } catch (e: Exception) {
                // Logs the exception's simple class name together with the attempt id, then
                // reports the message to the UI.
                GoogleLoginDebug.e(ctx, "[$attemptId] google_auth_failed stage=backend exception=${e.javaClass.simpleName}", e)
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    toast = e.message ?: "Google登录失败"
                )
            }
        }
    }

    fun clearToast() {
    // Only the error is cleared; isSuccess, user and isLoading keep their values.
    _uiState.value = _uiState.value.copy(toast = null)
    }

    private suspend fun finishLoginSuccess(
        ctx: Context,
        user: User,
        grantedRegistrationTrial7d: Boolean = false
    ) {
        // Stored before the state update, so the flag is already in UserPrefs when the screen
        // reacts to isSuccess.
        if (grantedRegistrationTrial7d) {
            UserPrefs.setPendingRegisterVipGift(ctx, true)
        }
        Timber.tag("LoginViewModel").d("✅ 登录成功，等待 LoginScreen 导航")
        _uiState.value = _uiState.value.copy(
            loading = false,
            success = true,
            user = user,
            grantedRegistrationTrial7d = grantedRegistrationTrial7d
        )
        // Started as its own coroutine in viewModelScope, so finishLoginSuccess returns right
        // after the state update instead of waiting for finishLoginSuccessAction.
        viewModelScope.launch {
            finishLoginSuccessAction(ctx)
        }
    }
}

/** After a successful sign-in: registers this device's push token for the signed-in user. */
private suspend fun finishLoginSuccessAction(ctx: Context) {
    val appContext = ctx.applicationContext
    ensureFirebaseRegistered(appContext, UserPrefs.loadUser(appContext)?.id)
}
