/*
 * Loads the user profile in two stages: it first shows whatever UserPrefs has stored, then fetches
 * from the service, checks the reply, writes it back to UserPrefs, syncs personal configs and
 * replaces the shown profile. Every exit clears isLoading. On a null reply, an invalid id or an
 * exception, the locally loaded profile stays in the state.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.personal.PersonalConfigHelper
import com.example.dymestyandroid.storage.UserPrefs
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import timber.log.Timber

internal suspend fun ProfileViewModel.runLoadUserInfo(context: Context) {
    try {
        // 🔴 优先从本地加载显示（快速响应）
        val localProfile = UserPrefs.loadUser(context)?.let { saved ->
            val dob = try {
                // A blank birthday becomes null so no parse is tried; text not in yyyy-MM-dd form
                // throws and ends as null through the catch, so a bad date never stops the load.
                var birthday = saved.birthday
                if (birthday != null && birthday.isBlank()) birthday = null
                birthday?.let { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) }
            } catch (e: Exception) {
                null
            }
            
            ProfileData(
                id = saved.id,
                email = saved.email ?: "",
                nickname = saved.nickname ?: "",
                gender = saved.gender ?: 3,
                dob = dob,
                country = saved.country ?: "",
                occupation = saved.occupation ?: ""
            )
        }
        
        if (localProfile != null) {
            // Only the profile changes here, and isLoading is left as it was, so cached data shows
            // while the request is still running.
            _uiState.value = _uiState.value.copy(profile = localProfile)
        }
        
        // A null data field ends the load without touching profile or error, keeping the local
        // copy.
        val resp = service.getUserInfo().handle().data ?: run {
            // 服务器无数据，保持本地数据
            _uiState.value = _uiState.value.copy(loading = false)
            return
        }

        // 校验服务器返回的 ID 有效性
        if (resp.uid <= 0) {
            // A uid of zero or below is rejected before anything is saved, so stored data stays
            // unchanged.
            Timber.tag("ProfileViewModel").e("❌ 用户ID无效: id=${resp.uid}")
            _uiState.value = _uiState.value.copy(loading = false, error = "用户ID无效")
            return
        }

        // 解析生日
        val dob = try {
            var birthday = resp.birthday
            if (birthday != null && birthday.isBlank()) birthday = null
            birthday?.let { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) }
        } catch (e: Exception) {
            null
        }

        // Email is taken as returned, while the other text fields fall back to empty strings.
        val serverProfile = ProfileData(
            id = resp.uid.toLong(),
            email = resp.email,
            nickname = resp.nickname ?: "",
            gender = resp.gender,
            dob = dob,
            country = resp.country ?: "",
            occupation = resp.occupation ?: ""
        )

        // 🔴 同步服务器数据到本地（保持一致）
        UserPrefs.saveUser(
            ctx = context,
            id = resp.uid.toLong(),
            nickname = resp.nickname,
            email = resp.email,
            gender = resp.gender,
            birthday = resp.birthday,
            country = resp.country,
            occupation = resp.occupation
        )

        // This runs after the user is saved, so if it throws, UserPrefs already holds the server
        // data but the catch keeps the old profile on screen.
        PersonalConfigHelper.syncFromServer(context, resp.personalConfigs)

        _uiState.value = _uiState.value.copy(loading = false, profile = serverProfile)
    } catch (e: Exception) {
        // The catch covers the local read, the request, the parsing and both sync calls.
        Timber.tag("ProfileViewModel").e(e, "❌ loadUserInfo failed")
        // 服务器加载失败，保持本地数据显示
        _uiState.value = _uiState.value.copy(loading = false, error = e.message ?: "加载失败")
    }
}
