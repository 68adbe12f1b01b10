/*
 * Coordinates a language change from settings with navigation: after the locale change is begun,
 * it returns to the main route and applies the pending locale with recreation exactly once. That
 * happens right away if main is already current, or later through a destination listener.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import com.example.dymestyandroid.locale.LocaleManager

/**
 * 经设置页切换应用语言：等 **`main`** 成为当前目的地后，再调用
 * **[LocaleManager.applyPendingLocaleFromSettingsAndRecreate]**（只执行一次）。
 *
 * 若 **`popBackStack`** 后当前已是 **`main`**，直接应用；若无法回退，则 **`navigate`** 到 **`main`** 后再检查。
 */
fun requestAppLocaleChangeFromSettings(
    context: Context,
    navController: NavHostController,
    lang: LocaleManager.AppLanguage,
    onSyncServer: () -> Unit,
) {
    if (!LocaleManager.beginLocaleChangeFromSettings(context, lang)) return
    // 切回主壳的首个标签；main 不在返回栈中时忽略异常
    runCatching {
        navController.getBackStackEntry("main").savedStateHandle["switch_tab"] = 0
    }
    onSyncServer()
    // Both the listener and the direct checks below can reach main, so this flag stops a second
    // recreate.
    var committed = false
    var listener: NavController.OnDestinationChangedListener? = null

    fun commitRecreateOnce() {
        if (committed) return
        committed = true
        // Removing the listener on commit stops later visits to main from firing it.
        listener?.let { navController.removeOnDestinationChangedListener(it) }
        LocaleManager.applyPendingLocaleFromSettingsAndRecreate(context)
    }

    val destinationListener = object : NavController.OnDestinationChangedListener {
        override fun onDestinationChanged(
            controller: NavController,
            destination: NavDestination,
            arguments: Bundle?,
        ) {
            if (destination.route != "main") return
            commitRecreateOnce()
        }
    }
    listener = destinationListener

    navController.addOnDestinationChangedListener(destinationListener)
    // The listener is registered before popping so a change caused by the pop is not missed.
    // popBackStack returns false when nothing was popped, including when main is already current.
    val popScheduled = navController.popBackStack("main", inclusive = false)
    // After a successful pop that has not yet reached main, the else branch leaves the commit to
    // the listener.
    when {
        navController.currentDestination?.route == "main" -> commitRecreateOnce()
        !popScheduled -> {
            // Single top with popUpTo main avoids stacking a second main entry; if the navigation
            // has already settled on main, the commit happens here.
            navController.navigate("main") {
                launchSingleTop = true
                popUpTo("main") { inclusive = false }
            }
            if (navController.currentDestination?.route == "main") {
                commitRecreateOnce()
            }
        }
        else -> Unit
    }
}
