/*
 * Routes the user once a register state reports success. Mode 0 syncs personal configs from the
 * registered user and sends them to the destination that UserPrefs.postAuthDestination derives
 * from profileCompleted. Any other mode goes straight to main.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.example.dymestyandroid.personal.PersonalConfigHelper
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.state.RegisterUiState

/**
 * 注册成功后自动跳转到对应页面
 * mode=0：同步个人配置，再根据 profileCompleted 决定跳转目标
 * 其他 mode：直接跳转主页
 */
fun navigateAfterRegister(
    mode: Int,
    ctx: Context,
    navController: NavController,
    uiState: State<RegisterUiState>
) {
    // Before success is true, the function returns without navigating.
    if (!uiState.value.success) return
    if (mode == 0) {
        // 用注册返回的个人配置进行同步
        PersonalConfigHelper.syncFromServer(
            ctx,
            uiState.value.registeredUser?.personalConfigs ?: emptyList()
        )
        // 根据 profileCompleted 取得登录后的目标页面
        val dest = UserPrefs.postAuthDestination(
            uiState.value.registeredUser?.profileCompleted ?: 0
        )
        // Popping up to and including login removes it from the back stack, so Back cannot return
        // to it.
        navController.navigate(dest) { popUpTo("login") { inclusive = true } }
    } else {
        navController.navigate("main") { popUpTo("register") { inclusive = true } }
    }
}
