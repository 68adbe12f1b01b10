/*
 * Holds the profile screen's state and keeps it in step with the server and the local user store.
 * `loadUserInfo` shows the cached user from `UserPrefs` first. It then fetches the user from the
 * service, saves it back locally and syncs personal configs. `updateProfile` sends the edited
 * fields and stores whatever user the server returns. Both set `loading` before launching a
 * coroutine, and each of their exits resets it, setting `error` on failure. The UI observes
 * `uiState` and calls `clearError` to dismiss messages.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UpdateUserInfoRequest
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.personal.PersonalConfigHelper
import com.example.dymestyandroid.storage.UserPrefs
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class ProfileViewModel : ViewModel() {

    /**
     * Every update replaces the whole state with a `copy`, so fields not named in a `copy` call
     * keep their previous values.
     */
    internal val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    internal val service = ApiProvider.service

    // 获取用户信息（包含个人配置同步）
    fun loadUserInfo(context: Context) {
        // Set synchronously, before the coroutine starts, so the UI shows loading at once and any
        // earlier error is cleared.
        _uiState.value = _uiState.value.copy(loading = true, error = null)

        viewModelScope.launch {
            try {
                // 先显示本地缓存的用户信息
                val localUser = UserPrefs.loadUser(context)
                // With no cached user, the previously held profile stays visible until the server
                // answers.
                if (localUser != null) {
                    val profile = ProfileData(
                        id = localUser.id,
                        email = localUser.email ?: "",
                        nickname = localUser.nickname ?: "",
                        gender = localUser.gender ?: 3,
                        dob = localUser.birthday?.takeIf { it.isNotBlank() }?.let {
                            // A malformed birthday such as "1990/05/01" becomes null instead of
                            // failing the whole load; only ISO dates like "1990-05-01" parse.
                            try { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) } catch (e: Exception) { null }
                        },
                        country = localUser.country ?: "",
                        occupation = localUser.occupation ?: ""
                    )
                    // `loading` stays true here because the cached profile is shown only while the
                    // network request is still in flight.
                    _uiState.value = _uiState.value.copy(profile = profile)
                }

                val user = service.getUserInfo().handle().data
                if (user != null) {
                    // A non-positive uid aborts before anything is saved, so the cached profile
                    // remains on screen next to the error.
                    if (user.uid <= 0) {
                        Timber.tag("ProfileViewModel").e("❌ 用户ID无效: id=${user.uid}")
                        _uiState.value = _uiState.value.copy(loading = false, error = "用户ID无效")
                        return@launch
                    }

                    // Unlike the cached path, `email` and `gender` are taken from the response
                    // without fallbacks.
                    val profile = ProfileData(
                        id = user.uid.toLong(),
                        email = user.email,
                        nickname = user.nickname ?: "",
                        gender = user.gender,
                        dob = user.birthday?.takeIf { it.isNotBlank() }?.let {
                            try { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) } catch (e: Exception) { null }
                        },
                        country = user.country ?: "",
                        occupation = user.occupation ?: ""
                    )

                    // 保存到本地
                    UserPrefs.saveUser(context,
                        id = user.uid.toLong(),
                        nickname = user.nickname,
                        email = user.email,
                        gender = user.gender,
                        birthday = user.birthday,
                        country = user.country,
                        occupation = user.occupation
                    )

                    // ✨ 同步个人配置（从云端更新到本地缓存）
                    PersonalConfigHelper.syncFromServer(
                        context,
                        user.personalConfigs
                    )

                    // The profile is published only after saving and config sync finish; if either
                    // throws, the catch reports an error and the cached profile stays.
                    _uiState.value = _uiState.value.copy(loading = false, profile = profile)
                } else {
                    // Null data ends loading without an error and keeps whatever profile is
                    // already shown.
                    _uiState.value = _uiState.value.copy(loading = false)
                }
            } catch (e: Exception) {
                Timber.tag("ProfileViewModel").e(e, "%s", "❌ loadUserInfo failed")
                // Exceptions without a message fall back to a fixed text, so `error` is never null
                // here.
                _uiState.value = _uiState.value.copy(loading = false, error = e.message ?: "加载失败")
            }
        }
    }

    // 更新用户信息
    fun updateProfile(context: Context, profile: ProfileData) {
        _uiState.value = _uiState.value.copy(loading = true, error = null)

        viewModelScope.launch {
            try {
                // A null `dob` sends a null birthday; otherwise it is formatted back to ISO form,
                // e.g. 1990-05-01.
                val request = UpdateUserInfoRequest(
                    userId = profile.id.toInt(),
                    nickname = profile.nickname,
                    gender = profile.gender,
                    birthday = profile.dob?.format(DateTimeFormatter.ISO_LOCAL_DATE),
                    country = profile.country,
                    occupation = profile.occupation
                )
                                val response = service.updateUserInfo(request).handle()
                val updatedUser = response.data

                if (updatedUser == null) {
                    _uiState.value = _uiState.value.copy(loading = false, error = "更新失败：服务器未返回数据")
                    return@launch
                }
                // Rejected before any local save, so the store keeps its last good user.
                if (updatedUser.id <= 0) {
                    Timber.tag("ProfileViewModel").e("❌ 更新后用户ID无效: id=${updatedUser.id}")
                    _uiState.value = _uiState.value.copy(loading = false, error = "用户ID无效")
                    return@launch
                }

                                // Built from the server's reply rather than the submitted
                                // `profile`, so fields the server changed or ignored are what get
                                // shown.
                                val updatedProfile = ProfileData(
                    id = updatedUser.id,
                    email = updatedUser.email,
                    nickname = updatedUser.nickname ?: "",
                    gender = updatedUser.gender,
                    dob = updatedUser.birthday?.takeIf { it.isNotBlank() }?.let {
                        try { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) } catch (e: Exception) { null }
                    },
                    country = updatedUser.country ?: "",
                    occupation = updatedUser.occupation ?: ""
                )

                                                // Only 0 or 1 is kept; any other value, e.g. 2, or a
                                                // missing one is passed to `saveUser` as null.
                                                val confirmedProfileCompleted = updatedUser.profileCompleted?.takeIf { it in 0..1 }
                UserPrefs.saveUser(context,
                    id = updatedUser.id,
                    nickname = updatedUser.nickname,
                    email = updatedUser.email,
                    gender = updatedUser.gender,
                    birthday = updatedUser.birthday,
                    country = updatedUser.country,
                    occupation = updatedUser.occupation,
                    profileCompleted = confirmedProfileCompleted  // ✅ 使用服务器的权威值
                )

                _uiState.value = _uiState.value.copy(loading = false, profile = updatedProfile)
            } catch (e: Exception) {
                // The submitted edits are still written locally even though the request failed,
                // while `uiState` keeps the old profile.
                Timber.tag("ProfileViewModel").e(e, "%s", "❌ updateProfile failed")
                // 异常时用已有的 profile 保存到本地
                if (profile.id <= 0) {
                    // Without a positive id there is no user to save under, so the local store is
                    // left unchanged.
                    Timber.tag("ProfileViewModel").w("⚠️ profile.id=${profile.id} 无效，跳过保存到本地")
                } else {
                    UserPrefs.saveUser(context,
                        id = profile.id,
                        nickname = profile.nickname,
                        email = profile.email,
                        gender = profile.gender,
                        birthday = profile.dob?.format(DateTimeFormatter.ISO_LOCAL_DATE),
                        country = profile.country,
                        occupation = profile.occupation
                    )
                }
                _uiState.value = _uiState.value.copy(loading = false, error = e.message ?: "更新失败")
            }
        }
    }

    /**
     * Resets only `error`; `loading` and `profile` are kept.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
