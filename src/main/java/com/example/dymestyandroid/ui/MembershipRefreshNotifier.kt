/*
 * Marks the "main" back stack entry's saved state so that screen can see a membership refresh
 * request and a tab index after a purchase, and then optionally leaves the current screen.
 * completeMembershipPurchaseNavigation first calls notifyMembershipShouldRefresh, then writes the
 * tab index, and finally posts the back navigation to the main looper.
 */
package com.example.dymestyandroid.ui

import android.os.Handler
import android.os.Looper
import androidx.navigation.NavHostController
import timber.log.Timber

private const val REFRESH_KEY = "should_refresh_membership"
private const val SWITCH_TAB_KEY = "switch_tab"

/**
 * 通知主界面刷新会员信息
 */
fun notifyMembershipShouldRefresh(navController: NavHostController) {
    // getBackStackEntry throws when no "main" entry exists, so runCatching turns that case into a
    // warning log instead of a crash.
    runCatching {
        navController.getBackStackEntry("main").savedStateHandle[REFRESH_KEY] = true
        Timber.tag("MembershipRefresh").d("set should_refresh_membership on main back stack")
    }.onFailure {
        Timber.tag("MembershipRefresh").w("main back stack not found: ${it.message}")
    }

    // 同时通知上一个返回栈条目
    navController.previousBackStackEntry
        ?.savedStateHandle
        ?.set(REFRESH_KEY, true)
}

/**
 * 会员购买完成后的统一导航处理：
 * 1. 通知主页刷新
 * 2. 切换到索引为 2 的 Tab
 * 3. 从会员页返回底层主界面
 */
fun completeMembershipPurchaseNavigation(
    navController: NavHostController,
    popMembershipScreen: Boolean = true
) {
    notifyMembershipShouldRefresh(navController)

    runCatching {
        navController.getBackStackEntry("main").savedStateHandle[SWITCH_TAB_KEY] = 2
        Timber.tag("MembershipRefresh").d("set switch_tab=2 on main back stack")
    }.onFailure {
        Timber.tag("MembershipRefresh").w("main back stack not found for switch_tab: ${it.message}")
    }

    // With false, both flags are still written but the current screen stays.
    if (!popMembershipScreen) return

    // Posting defers the pop until the current main-thread work finishes.
    Handler(Looper.getMainLooper()).post {
        try {
            // popBackStack returns false when nothing was popped, and the fallback then opens
            // "main". launchSingleTop keeps a second copy from being stacked when "main" is
            // already on top.
            if (!navController.popBackStack()) {
                Timber.tag("MembershipRefresh").w("popBackStack failed, navigating to main")
                navController.navigate("main") {
                    launchSingleTop = true
                }
            } else {
                Timber.tag("MembershipRefresh").d("popped membership screen after purchase")
            }
        } catch (e: Exception) {
            // Exceptions are logged and not rethrown, because a throw inside the posted runnable
            // would crash the main thread.
            Timber.tag("MembershipRefresh").e(e, "%s", "navigation after purchase failed: ${e.message}")
        }
    }
}
