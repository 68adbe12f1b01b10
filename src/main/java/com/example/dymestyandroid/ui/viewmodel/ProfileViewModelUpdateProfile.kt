/*
 * Sends an edited profile to the service and mirrors the server's reply into UserPrefs and the UI
 * state. The reply, not the submitted data, becomes the shown profile. A null reply or a
 * non-positive id only sets an error and saves nothing. When the call throws, the submitted
 * profile is saved locally if its id is positive. isLoading is cleared on every exit.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.UpdateUserInfoRequest
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.storage.UserPrefs
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import timber.log.Timber

internal suspend fun ProfileViewModel.runUpdateProfile(profile: ProfileData, context: Context) {
    try {
        // The birthday is sent in the same ISO form that the load path parses, and a null dob
        // sends null. Email is not part of the request.
        val req = UpdateUserInfoRequest(
            userId = profile.id.toInt(),
            nickname = profile.nickname,
            gender = profile.gender,
            birthday = profile.dob?.format(DateTimeFormatter.ISO_LOCAL_DATE),
            country = profile.country,
            occupation = profile.occupation
        )
        val resp = service.updateUserInfo(req).handle().data
        if (resp == null) {
            _uiState.value = _uiState.value.copy(
                loading = false,
                error = "更新失败：服务器未返回数据"
            )
            // Returning here leaves both the stored user and the shown profile untouched.
            return
        }

        // 校验更新后的 ID 有效性
        if (resp.id <= 0) {
            // This is checked before any save, so an id of 0 or -1 never reaches UserPrefs.
            Timber.tag("ProfileViewModel").e("❌ 更新后用户ID无效: id=${resp.id}")
            _uiState.value = _uiState.value.copy(loading = false, error = "用户ID无效")
            return
        }

        val dob = try {
            // There is no blank check, so an empty birthday throws inside parse and becomes null
            // in the catch.
            resp.birthday?.let { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) }
        } catch (e: Exception) {
            null
        }

        val updatedProfile = ProfileData(
            id = resp.id,
            email = resp.email,
            nickname = resp.nickname ?: "",
            gender = resp.gender,
            dob = dob,
            country = resp.country ?: "",
            occupation = resp.occupation ?: ""
        )

        // 同步更新后的数据到本地（保留原有 profile_completed）
        val safeProfileCompleted = resp.profileCompleted?.takeIf { it in 0..1 }
        // Only this save passes profileCompleted. A reply value outside 0..1, such as 2, is passed
        // as null.
        UserPrefs.saveUser(
            ctx = context,
            id = resp.id,
            nickname = resp.nickname,
            email = resp.email,
            gender = resp.gender,
            birthday = resp.birthday,
            country = resp.country,
            occupation = resp.occupation,
            profileCompleted = safeProfileCompleted
        )

        _uiState.value = _uiState.value.copy(loading = false, profile = updatedProfile)
    } catch (e: Exception) {
        Timber.tag("ProfileViewModel").e(e, "❌ updateProfile failed")
        // 后端更新失败时，至少保存到本地（仅当 ID 有效时）
        if (profile.id > 0) {
            // The submitted values are saved as the user typed them, but the shown profile is not
            // replaced; only the error is set below.
            UserPrefs.saveUser(
                ctx = context,
                id = profile.id,
                nickname = profile.nickname,
                email = profile.email,
                gender = profile.gender,
                birthday = profile.dob?.format(DateTimeFormatter.ISO_LOCAL_DATE),
                country = profile.country,
                occupation = profile.occupation
            )
        } else {
            Timber.tag("ProfileViewModel").w("⚠️ profile.id=${profile.id} 无效，跳过保存到本地")
        }
        _uiState.value = _uiState.value.copy(loading = false, error = e.message ?: "更新失败")
    }
}
