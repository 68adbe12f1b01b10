/*
 * Renders the settings page as a scrolling column of cards for notifications, language, security,
 * assistant choice, version and logout, and runs the side effects behind each card. Compose state
 * held in SettingsScreenContent drives the logout dialog, the assistant bottom sheet and a
 * full-screen loading overlay. A choice made in the sheet is saved to AssistantPrefs and mirrored
 * into the enabled state of an activity alias through PackageManager. Logout goes through
 * performLogout, which clears the local session and the push-token cache and then calls
 * navigateToLoginClearingBackStack. When AuthSession reports running bridge work, a confirm dialog
 * first asks whether to force the exit.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.recorder.LogoutRecordingFinalizer
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.PushTokenRegistration
import com.example.dymestyandroid.R
import com.example.dymestyandroid.RennorioApplication
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.assistant.SystemDefaultAssistantHelper
import com.example.dymestyandroid.auth.AuthSession
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.ui.components.common.AppBottomSheet
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.common.rememberAppBottomSheetState
import com.example.dymestyandroid.ui.components.layout.AppListItem
import com.example.dymestyandroid.ui.components.layout.NavigationListItem
import com.example.dymestyandroid.ui.components.layout.SwitchListItem
import com.example.dymestyandroid.ui.components.state.FullScreenLoading
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import com.example.dymestyandroid.ui.state.rememberSimpleUiState
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.Color7B7B7B
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 强制导航到登录页（清空返回栈）
 */
private suspend fun navigateToLoginClearingBackStack(navController: NavHostController) {
    // NavController calls are made on the main thread, so the work switches to Dispatchers.Main
    // even when the caller runs on another dispatcher.
    withContext(Dispatchers.Main) {
        try {
            // popUpTo the graph id with inclusive = true removes every back stack entry, so Back
            // from login cannot return to settings; launchSingleTop keeps a single login entry if
            // login is already on top.
            navController.navigate("login") {
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
            Timber.tag("SettingsScreen").d("✅ 已导航到登录页")
        } catch (e: Exception) {
            Timber.tag("SettingsScreen").e(e, "%s", "❌ 导航到登录页失败: ${e.message}")
            try {
                // The fallback pops one entry at a time until popBackStack returns false, meaning
                // the stack is empty, then navigates to login without popUpTo. Errors on this path
                // are only logged and never rethrown, so callers always continue.
                while (navController.popBackStack()) { }
                navController.navigate("login") { launchSingleTop = true }
                Timber.tag("SettingsScreen").d("✅ 使用备用方案导航到登录页")
            } catch (e2: Exception) {
                Timber.tag("SettingsScreen").e(e2, "%s", "❌ 备用导航方案也失败: ${e2.message}")
            }
        }
    }
}

/**
 * Settings screen
 */
@Composable
fun SettingsScreen(navController: NavHostController) {
    // Public entry point that only delegates, so all state lives in the private content function.
    SettingsScreenContent(navController)
}

@Composable
private fun SettingsScreenContent(navController: NavHostController) {
    val context = LocalContext.current
    // Keyed on Unit, so "enter_page" is logged once when the screen enters composition and
    // "leave_page" once in onDispose when it leaves.
    DisposableEffect(Unit) {
        ModuleAnalytics.logApp(context, "enter_page", "SettingViewController")
        onDispose {
            ModuleAnalytics.logApp(context, "leave_page", "SettingViewController")
        }
    }
    val coroutineScope = rememberCoroutineScope()
    val packageManager = context.packageManager

    // Not remembered, so it is recomputed from LocaleManager on every recomposition.
    val currentLanguage = getCurrentLanguageName(context)

    // Starts as true and is never read from the system; each tap only flips this local value.
    var notificationsEnabled by remember { mutableStateOf(true) }
    // The initial value reads the real PackageManager state of the alias; the Unit-keyed
    // LaunchedEffect below then overwrites it to match the stored assistant preference.
    var aliasEnabled by remember {
        mutableStateOf(
            packageManager.getComponentEnabledSetting(
                ComponentName(context, ASSIST_FALLBACK_ACTIVITY_ALIAS)
            ) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        )
    }
    val appVersion = remember { "2.7.1" }
    val uiStateManager = rememberSimpleUiState()
    // Set by performLogout through uiStateManager and read here on each recomposition to show the
    // overlay.
    val isLoading = uiStateManager.current.loading
    // "system_default" is only shown for the first frames, until the LaunchedEffect loads the
    // stored type.
    var assistantType by remember { mutableStateOf("system_default") }
    var showAssistantSelector by remember { mutableStateOf(false) }
    var systemDefaultIsRennorio by remember {
        mutableStateOf(SystemDefaultAssistantHelper.isRennorioDefaultAssistant(context))
    }
    var showJsLogDialog by remember { mutableStateOf(false) }
    var isProcessing by remember { mutableStateOf(false) }
    var logDays by remember { mutableStateOf<List<String>>(emptyList()) }
    var selectedLogDay by remember { mutableStateOf<String?>(null) }
    var showLogDayMenu by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }

    // Keyed on showJsLogDialog, so it restarts on every change. When the flag is false it closes
    // the day menu and returns; when true it loads the days on IO and preselects the first one.
    // For example, ["d2", "d1"] selects "d2", and an empty list leaves the selection null.
    LaunchedEffect(showJsLogDialog) {
        if (!showJsLogDialog) {
            showLogDayMenu = false
            return@LaunchedEffect
        }
        val days = withContext(Dispatchers.IO) { ModuleAnalytics.logDays(context) }
        logDays = days
        selectedLogDay = days.firstOrNull()
    }

    // Runs once. The stored type is read first, then the alias is forced to match it: "rennorio"
    // enables it and any other value disables it. aliasEnabled is updated last, so it reflects the
    // call just made.
    LaunchedEffect(Unit) {
        assistantType = AssistantPrefs.getAssistantType(context)
        systemDefaultIsRennorio = SystemDefaultAssistantHelper.isRennorioDefaultAssistant(context)
        SystemDefaultAssistantHelper.logAssistantStatus(context, "SettingsScreen")
        val shouldEnable = assistantType == "rennorio"
        setComponentAliasState(
            context = context,
            aliasClassName = ASSIST_FALLBACK_ACTIVITY_ALIAS,
            enable = shouldEnable
        )
        aliasEnabled = shouldEnable
    }

    PageScaffold(
        title = "",
        onBack = { navController.popBackStack() }
    ) { innerPadding ->
        val scrollState = rememberScrollState()
        WithVerticalScrollbar(
            scrollState = scrollState,
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(pageContentTopSpacing))
                // Notifications toggle
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding)
                ) {
                    // A tap opens the system notification page for this app and inverts the local
                    // switch; the real notification state is never read back.
                    SwitchListItem(
                        title = stringResource(R.string.alert_notification_settings),
                        checked = notificationsEnabled,
                        onCheckedChange = {
                            // 点击跳转到通知设置页面
                            openNotificationSettings(context)
                            notificationsEnabled = !notificationsEnabled
                        },
                        subtitle = stringResource(R.string.settings_tap_to_change)
                    )
                }

                Spacer(modifier = Modifier.height(AppDimens.listRowGap))

                // Language settings
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding)
                ) {
                    NavigationListItem(
                        title = stringResource(R.string.settings_language_settings),
                        onClick = { navController.navigate("languageSettings") },
                        subtitle = currentLanguage
                    )
                }

                Spacer(modifier = Modifier.height(AppDimens.listRowGap))

                // User Security (用户与安全)
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding)
                ) {
                    NavigationListItem(
                        title = stringResource(R.string.profile_security),
                        onClick = { navController.navigate("security") }
                    )
                }

                Spacer(modifier = Modifier.height(AppDimens.listRowGap))

                // Assistant Settings
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding)
                ) {
                    // The default-assistant flag is refreshed before the sheet opens, because the
                    // user may have changed the system default assistant since this screen was
                    // composed.
                    NavigationListItem(
                        title = stringResource(R.string.assistant_settings_title),
                        onClick = { 
                            // 刷新系统默认助手状态
                            systemDefaultIsRennorio = SystemDefaultAssistantHelper.isRennorioDefaultAssistant(context)
                            // 显示助手选择器
                            showAssistantSelector = true
                        },
                        subtitle = buildAssistantSettingsSubtitle(
                            assistantType = assistantType,
                            systemDefaultIsRennorio = systemDefaultIsRennorio
                        )
                    )
                }

                Spacer(modifier = Modifier.height(AppDimens.listRowGap))

                // Software version
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding)
                ) {
                    // The empty onClick makes the row display-only; it just shows the version
                    // prefixed with "v".
                    AppListItem(
                        title = stringResource(R.string.settings_software_version),
                        onClick = { /* 版本信息不可点击 */ },
                        trailing = {
                            Text(
                                text = "v$appVersion",
                                color = Color7B7B7B,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal
                            )
                        }
                    )
                }
                
                Spacer(modifier = Modifier.height(AppDimens.listRowGap))

                // Logout
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding),
                    onClick = {
                        coroutineScope.launch {
                            // 仍有任务运行时先让用户确认强制退出
                            if (LogoutRecordingFinalizer.isBridgeMergeInProgress(context)) {
                                // While bridge work is running, the tap only opens the confirm
                                // dialog, and confirming there calls performLogout with
                                // forceAbortBridgeWork = true.
                                showLogoutDialog = true
                            } else {
                                // With no running work, the normal logout runs. performLogout
                                // launches its own coroutine, so the outer launch exists only to
                                // host the hasRunningBridgeWork check.
                                performLogout(
                                    coroutineScope = coroutineScope,
                                    uiStateManager = uiStateManager,
                                    context = context,
                                    navController = navController,
                                    forceAbortBridgeWork = false
                                )
                            }
                        }
                    }
                ) {
                    Text(text = stringResource(R.string.settings_logout))
                }
            }
        }
    }

    // Placed outside the scaffold so it overlays the whole page. Confirm hides the dialog before
    // starting the forced logout; dismiss only hides it.
    ConfirmDialog(
        visible = showLogoutDialog,
        onConfirm = {
            showLogoutDialog = false
            performLogout(
                coroutineScope = coroutineScope,
                uiStateManager = uiStateManager,
                context = context,
                navController = navController,
                forceAbortBridgeWork = true
            )
        },
        onDismiss = { showLogoutDialog = false },
        message = stringResource(R.string.logout_task_working_message),
        confirmText = stringResource(R.string.logout_force_exit),
        dismissText = stringResource(R.string.common_cancel)
    )

    // Drawn after the scaffold, so the overlay sits above the page content while a logout is in
    // progress.
    if (isLoading || isProcessing) {
        FullScreenLoading()
    }

    // Assistant selector bottom sheet
    if (showAssistantSelector) {
        // The sheet is composed only while showAssistantSelector is true; leaving composition
        // removes it.
        AssistantSelectorBottomSheet(
            currentType = assistantType,
            onDismiss = { showAssistantSelector = false },
            onSelect = { selected ->
                coroutineScope.launch {
                    // The steps run in a fixed order: save the preference, update the state,
                    // toggle the alias, re-read the default assistant, then close the sheet. For
                    // example, selecting "system_default" disables the alias and sets aliasEnabled
                    // to false.
                    AssistantPrefs.setAssistantType(context, selected)
                    assistantType = selected
                    val aliasEnable = selected == "rennorio"
                    setComponentAliasState(
                        context = context,
                        aliasClassName = ASSIST_FALLBACK_ACTIVITY_ALIAS,
                        enable = aliasEnable
                    )
                    aliasEnabled = aliasEnable
                    systemDefaultIsRennorio = SystemDefaultAssistantHelper.isRennorioDefaultAssistant(context)
                    showAssistantSelector = false
                }
            }
        )
    }
}

/**
 * Get current language name
 * @param context Android Context
 * @return Language name
 */
private fun getCurrentLanguageName(context: Context): String {
    // The when has no else branch, so it must cover every AppLanguage value; adding a language
    // requires a case here or the code will not compile.
    return when (LocaleManager.getCurrentLanguage(context)) {
        LocaleManager.AppLanguage.EN -> "English"
        LocaleManager.AppLanguage.ES -> "Español"
        LocaleManager.AppLanguage.DE -> "Deutsch"
        LocaleManager.AppLanguage.IT -> "Italiano"
        LocaleManager.AppLanguage.FR -> "Français"
        LocaleManager.AppLanguage.PT -> "Português"
        LocaleManager.AppLanguage.JA -> "日本語"
    }
}

/**
 * A fully qualified class name; ComponentName(context, name) pairs it with this app's package.
 */
private const val ASSIST_FALLBACK_ACTIVITY_ALIAS = "com.example.dymestyandroid.assistant.AssistFallbackActivityAlias"

/**
 * Writes an explicit ENABLED or DISABLED state rather than the manifest default. DONT_KILL_APP
 * keeps the app process alive when the component state changes.
 */
internal fun setComponentAliasState(context: Context, aliasClassName: String, enable: Boolean) {
    val component = ComponentName(context, aliasClassName)
    val enableFlag = if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    context.packageManager.setComponentEnabledSetting(
        component,
        enableFlag,
        PackageManager.DONT_KILL_APP
    )
}

/**
 * 执行退出登录流程。
 * @param forceAbortBridgeWork true 表示「强制退出」，false 表示普通退出。
 */
internal fun performLogout(
    coroutineScope: CoroutineScope,
    uiStateManager: SimpleUiStateManager,
    context: Context,
    navController: NavHostController,
    forceAbortBridgeWork: Boolean = false
) {
    // The whole flow runs in a new coroutine in the given scope, so the function returns
    // immediately to its click handler.
    coroutineScope.launch {
        uiStateManager.setLoading(true)

        try {
            // The token is read before clearRegistrationCache runs below, so unregistering still
            // has the value after the cache is cleared. Unregistering runs on IO in the application
            // scope so it does not delay local clearing or navigation and is not cancelled with
            // this screen.
            val pushToken = PushTokenRegistration.lastRegisteredPushToken(context)
            RennorioApplication.appScope.launch(Dispatchers.IO) {
                logoutFromServer(pushToken)
            }
            try {
                AuthSession.clearLocalSession(ctx = context, forceAbortBridgeWork = forceAbortBridgeWork)
                PushTokenRegistration.clearRegistrationCache(context)
                Timber.tag("SettingsScreen").d("✅ 本地缓存已清空 forceAbort=$forceAbortBridgeWork")

                navigateToLoginClearingBackStack(navController)
            } catch (e: Exception) {
                // On failure, clearing is retried once and any new error is only logged;
                // navigation to login then runs anyway, so the user reaches the login page on both
                // paths.
                Timber.tag("SettingsScreen").e(e, "%s", "❌ 退出登录流程失败: ${e.message}")

                try {
                    AuthSession.clearLocalSession(ctx = context, forceAbortBridgeWork = forceAbortBridgeWork)
                    PushTokenRegistration.clearRegistrationCache(context)
                } catch (e2: Exception) {
                    Timber.tag("SettingsScreen").e(e2, "%s", "❌ 清空缓存失败: ${e2.message}")
                }

                navigateToLoginClearingBackStack(navController)
            }

            // The report is launched as a child after navigation, so it never delays reaching the
            // login page.
            launch {
                reportLogoutDone(context)
            }
        } finally {
            // The loading flag is cleared once navigation has run; the child coroutines started
            // above may still be running at this point.
            uiStateManager.setLoading(false)
        }
    }
}

/** Records the finished logout; the token is gone by now, so it goes to EventLogger directly. */
private fun reportLogoutDone(context: Context) {
    EventLogger.log(context, module = "app", action = "logout", page = ModuleAnalytics.Pages.SETTINGS, result = 1)
}

@Composable
private fun buildAssistantSettingsSubtitle(
    assistantType: String,
    systemDefaultIsRennorio: Boolean
): String {
    // Any unrecognised type falls back to the Rennorio label, the same as "rennorio".
    return when (assistantType) {
        "rennorio" -> stringResource(R.string.assistant_type_rennorio)
        "system_default" -> stringResource(R.string.assistant_type_system_default)
        else -> stringResource(R.string.assistant_type_rennorio)
    }
}

@Composable
private fun AssistantSelectorBottomSheet(
    currentType: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit
) {
    // visible = true because the caller composes this sheet only when it should be shown; closing
    // is reported through onDismiss, which resets the caller's flag.
    val sheetState = rememberAppBottomSheetState(skipPartiallyExpanded = true)
    AppBottomSheet(
        sheetState = sheetState,
        onDismissRequest = onDismiss,
        title = stringResource(R.string.assistant_selector_title)
    ) {
        // Each pair links the stored value to its label; the value is what gets passed to onSelect
        // and compared with currentType.
        val options = listOf(
            "rennorio" to stringResource(R.string.assistant_type_rennorio),
            "system_default" to stringResource(R.string.assistant_type_system_default)
        )

        options.forEach { (value, label) ->
            AppCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                onClick = { onSelect(value) }
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal
                    )
                    // Only the option equal to currentType gets a check mark; if currentType
                    // matches neither value, no option is marked.
                    if (currentType == value) {
                        Text(
                            text = "✓",
                            color = PrimaryBlue,
                            fontSize = 20.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * 打开通知设置页面
 */
private fun openNotificationSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context, and
    // EXTRA_APP_PACKAGE points the settings page at this app.
    val intent = Intent()
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    context.startActivity(intent)
}
