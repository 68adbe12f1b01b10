/*
 * Renders the main shell with three tabs: a home tab, a recording tab and a profile tab. The
 * selected tab lives in local state and can be changed in two ways: the bottom bar sets it, and
 * other screens can post a "switch_tab" value to the SavedStateHandle of the "main" back-stack
 * entry. The screen is drawn in three layers inside a Box: the page background, the tab content
 * and a floating navigation bar. Two layer backdrops link these layers, so each upper layer can
 * sample the one beneath it. While a locale change blocks the shell, only the ambient background
 * is drawn.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.ui.components.common.localLayerBackdrop
import com.example.dymestyandroid.ui.theme.AppPageBackground
import com.example.dymestyandroid.ui.theme.AppPageBackgroundStyle
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop

@Composable
fun MainScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Returns before any state, effect or backdrop is created, so while blocked neither the tabs
    // nor the navigation bar are composed.
    if (LocaleManager.isMainShellBlockedForLocaleChange(context)) {
        Box(Modifier.fillMaxSize()) {
            AppPageBackground.Content(AppPageBackgroundStyle.Ambient)
        }
        return
    }
    // The value is remembered, so the consume call runs only once per entry into composition.
    val pendingLoginHome = remember {
        LocaleManager.consumePendingMainHomeTab(context)
    }
    // Tab 选中索引（非待回首页时用 rememberSaveable 保存，防止进程被杀后丢失）
    val selectedTab = if (pendingLoginHome) {
        // Plain remember makes a pending home request always start at tab 0, with no restored
        // index to override it.
        remember { mutableIntStateOf(0) }
    } else {
        rememberSaveable { mutableIntStateOf(0) }
    }
    // "我的 tab"的刷新令牌，变化时通知 ProfileTab 重新加载数据。
    val profileRefreshToken = rememberSaveable { mutableStateOf(0) }
    
    // 检查是否需要切换到指定 Tab
    val mainEntry = remember(navController) {
        // getBackStackEntry throws when "main" is not on the back stack. runCatching turns that
        // into null, and the fallbacks below then keep the values fixed at -1 and false.
        runCatching { navController.getBackStackEntry("main") }.getOrNull()
    }
    // A value of -1 means no switch is requested.
    val switchTabState = mainEntry
        ?.savedStateHandle
        ?.getStateFlow("switch_tab", -1)
        ?.collectAsState(-1) ?: remember { mutableIntStateOf(-1) }
    val shouldRefreshMembership = mainEntry
        ?.savedStateHandle
        ?.getStateFlow("should_refresh_membership", false)
        ?.collectAsState(false) ?: remember { mutableStateOf(false) }

    // 如果有切换指令且没有待回首页的标记，则切换 Tab
    LaunchedEffect(switchTabState.value, pendingLoginHome) {
        // Only indices 0 to 2 are applied. For example, a value of 1 selects the recording tab and
        // is then reset to -1. The reset re-runs this effect, but -1 fails the check, so nothing
        // else happens.
        if (!pendingLoginHome && switchTabState.value >= 0 && switchTabState.value < 3) {
            selectedTab.intValue = switchTabState.value
            // 消费掉指令
            mainEntry
                ?.savedStateHandle
                ?.set("switch_tab", -1)
        }
    }

    // 每次切到"我的"时，通过 token 变化通知 ProfileTab 重新加载数据
    LaunchedEffect(selectedTab.intValue, shouldRefreshMembership.value) {
        // The token rises each time tab 2 becomes selected while the membership flag is false.
        // Going from 0 to 2 gives 1, and then 2→0→2 gives 2. It also rises when the flag turns
        // false while tab 2 is showing.
        if (selectedTab.intValue == 2 && !shouldRefreshMembership.value) {
            profileRefreshToken.value += 1
        }
    }

    // 分离出两个主要的 LayerBackdrop：
    // 1. 内容区域 Backdrop (采样页面背景，供内容中的毛玻璃组件使用)
    // 2. 导航栏 Backdrop (采样页面内容，供底部导航栏使用)
    val contentBackdrop = rememberLayerBackdrop {
        drawContent()
    }
    val navBarBackdrop = rememberLayerBackdrop {
        drawContent()
    }

    // The transparent container lets the background Box below show through instead of a Scaffold
    // fill.
    Scaffold(
        containerColor = Color.Transparent,
        // 不使用 Scaffold 的 bottomBar，导航栏作为悬浮组件叠在内容上层
    ) { innerPadding ->
        val contentPadding = PaddingValues(
            start = innerPadding.calculateStartPadding(LocalLayoutDirection.current),
            top = innerPadding.calculateTopPadding(),
            end = innerPadding.calculateEndPadding(LocalLayoutDirection.current),
            bottom = 0.dp // 从 Scaffold 获取到的 bottom padding 归零，让内容完全铺满屏幕
        )

        // 外层 Box 作为各层的共同容器
        Box(modifier = Modifier.fillMaxSize()) {
            // 1. 底层：页面背景（导出给内容层采样）
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .layerBackdrop(contentBackdrop)
            ) {
                AppPageBackground.Content(AppPageBackgroundStyle.Ambient)
            }

            // 2. 中层：页面内容层（导出给导航栏采样）
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .layerBackdrop(navBarBackdrop) // 将整个内容层导出为导航栏的采样源
            ) {
                // Tab content reads contentBackdrop, which holds only the background layer and not
                // its own pixels.
                androidx.compose.runtime.CompositionLocalProvider(
                    localLayerBackdrop provides contentBackdrop // 向内容子组件提供背景采样
                ) {
                    // Any index outside 0 to 2 draws no tab content.
                    when (selectedTab.intValue) {
                        0 -> HomeTab(Modifier.padding(contentPadding), navController)
                        1 -> RecordingTab(Modifier.padding(contentPadding), navController)
                        2 -> ProfileTab(Modifier.padding(contentPadding), navController, profileRefreshToken.value)
                    }
                }
            }

            // 3. 顶层：悬浮导航栏
            androidx.compose.runtime.CompositionLocalProvider(
                localLayerBackdrop provides navBarBackdrop // 向导航栏提供内容层采样
            ) {
                // The bar is declared last, so it draws above the content it samples. Its
                // selection writes the index directly and does not go through "switch_tab".
                BottomNavigationBar(
                    selectedIndex = selectedTab.intValue,
                    onTabSelected = { selectedTab.intValue = it },
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }
}
