/*
 * Holds two composable lambdas as static fields, so MainActivity can reuse the same instances
 * instead of rebuilding them. The first shows navigation with its default start destination. The
 * second initializes the locale, wraps its content in the locale provider and loads the stored
 * user once. It then picks the start route, drawing a background placeholder until that route is
 * known.
 */
package com.example.dymestyandroid

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.dymestyandroid.locale.AppLocaleController
import com.example.dymestyandroid.locale.AppLocaleProvider
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.theme.AppPageBackground
import com.example.dymestyandroid.ui.theme.AppPageBackgroundStyle

/**
 * Cached composable lambdas used by [MainActivity].
 */
internal object ComposableSingletonsMainActivityKt {
    /**
     * Root navigation with the default start destination.
     */
    @JvmField
    internal val lambda377718122: @Composable () -> Unit = @Composable { AppNavigation() }

    /**
     * App shell: initializes the locale, picks the start destination from the stored user
     * and shows a background placeholder until it is known.
     */
    @JvmField
    internal val lambda1525096909: @Composable () -> Unit = @Composable {
        val context = LocalContext.current
        // This is called in the composition body, so it runs again each time this lambda
        // recomposes.
        AppLocaleController.init(context)
        AppLocaleProvider {
            var startDest by remember { mutableStateOf<String?>(null) }
            // The Unit key launches the load once per entry into composition. A null user maps to
            // login, profileCompleted 0 maps to profile, and any other value, for example 1, maps
            // to main.
            LaunchedEffect(Unit) {
                val u = UserPrefs.loadUser(context)
                startDest = when {
                    u == null -> "login"
                    u.profileCompleted == 0 -> "profile"
                    else -> "main"
                }
            }
            if (startDest != null) {
                // The !! is needed because a delegated state property is not smart-cast after the
                // null check; the effect only ever assigns non-null routes.
                AppNavigation(startDest!!)
            } else {

                // 加载用户信息期间显示背景占位
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    AppPageBackground.Content(AppPageBackgroundStyle.Ambient)
                    // 放一个空文本占位
                    Text("")
                }
            }
        }
    }
}
