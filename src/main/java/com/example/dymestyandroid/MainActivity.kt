/*
 * Builds the app's whole Compose navigation: one NavHost holds every screen route, with a layered
 * background, a firmware update dialog and a global error dialog above it. Each time the back
 * stack changes, the current route is read again and decides whether the navigation bar inset
 * correction is on. Login, register, forgot and change routes count as full-bleed and get no
 * correction. An ambient background is recorded into a layer backdrop and provided through
 * LocalLayerBackdrop, so glass-style components in any screen can sample it. The route lambdas
 * read typed arguments from the back stack entry, fill in defaults and pass plain values to each
 * screen.
 */
package com.example.dymestyandroid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.example.dymestyandroid.api.Template
import com.example.dymestyandroid.bluetooth.BleManager
import com.example.dymestyandroid.navigation.EXTRA_SUMMARY_READY_TYPE
import com.example.dymestyandroid.navigation.clearSummaryReadyExtras
import com.example.dymestyandroid.navigation.navigateToSummaryDetail
import com.example.dymestyandroid.navigation.readSummaryReadyPayload
import com.example.dymestyandroid.service.BridgeRecordingOverlayTicker
import com.example.dymestyandroid.ui.DownloadManager
import com.example.dymestyandroid.ui.RecordingUploadManager
import com.example.dymestyandroid.ui.base.BaseActivity
import com.example.dymestyandroid.api.TemplateMode
import com.example.dymestyandroid.ota.FirmwareUpdateChecker
import com.example.dymestyandroid.ui.AboutUsScreen
import com.example.dymestyandroid.ui.AccountSecurityScreen
import com.example.dymestyandroid.ui.AddMailAccountScreen
import com.example.dymestyandroid.ui.AiChatScreen
import com.example.dymestyandroid.ui.AppGlobalDialogBus
import com.example.dymestyandroid.ui.AssistantCallScreen
import com.example.dymestyandroid.ui.AssistantChatSettingsScreen
import com.example.dymestyandroid.ui.AssistantDefaultOpenModeScreen
import com.example.dymestyandroid.ui.AssistantFontSizeSettingsScreen
import com.example.dymestyandroid.ui.AssistantScreen
import com.example.dymestyandroid.ui.AssistantVoiceSettingsScreen
import com.example.dymestyandroid.ui.BridgeRecordingScreen
import com.example.dymestyandroid.ui.ChangeNicknameScreen
import com.example.dymestyandroid.ui.ChangePhoneScreen
import com.example.dymestyandroid.ui.ConversationDetailScreen
import com.example.dymestyandroid.ui.ConversationHistoryScreen
import com.example.dymestyandroid.ui.ConversationHistorySearchScreen
import com.example.dymestyandroid.ui.CountryPickerScreen
import com.example.dymestyandroid.ui.CreateTemplateScreen
import com.example.dymestyandroid.ui.DeviceScreen
import com.example.dymestyandroid.ui.DownloadListScreen
import com.example.dymestyandroid.ui.DualScreen
import com.example.dymestyandroid.ui.FAQScreen
import com.example.dymestyandroid.ui.FeedbackScreen
import com.example.dymestyandroid.ui.FirmwareUpdateDialog
import com.example.dymestyandroid.ui.FolderRecordingsScreen
import com.example.dymestyandroid.ui.IntelligentAssistantScreen
import com.example.dymestyandroid.ui.LanguageSelectionScreen
import com.example.dymestyandroid.ui.LanguageSettingsScreen
import com.example.dymestyandroid.ui.LogOffScreen
import com.example.dymestyandroid.ui.LoginScreen
import com.example.dymestyandroid.ui.LossScreen
import com.example.dymestyandroid.ui.MainScreen
import com.example.dymestyandroid.ui.MembershipDetailScreen
import com.example.dymestyandroid.ui.MembershipScreen
import com.example.dymestyandroid.ui.MessageScreen
import com.example.dymestyandroid.ui.EditProfileScreen
import com.example.dymestyandroid.ui.RecordDetailScreen
import com.example.dymestyandroid.ui.RecordHistoryScreen
import com.example.dymestyandroid.ui.RegisterScreen
import com.example.dymestyandroid.ui.ScheduleScreen
import com.example.dymestyandroid.ui.recordDetailViewModel
import com.example.dymestyandroid.ui.SearchScreen
import com.example.dymestyandroid.ui.SettingsScreen
import com.example.dymestyandroid.ui.TemplateConfigScreen
import com.example.dymestyandroid.ui.TemplateScreen
import com.example.dymestyandroid.ui.TranslationScreen
import com.example.dymestyandroid.ui.TrustedDevicesScreen
import com.example.dymestyandroid.ui.UsageScenariosScreen
import com.example.dymestyandroid.ui.UserGuideDetailScreen
import com.example.dymestyandroid.ui.UserGuideListScreen
import com.example.dymestyandroid.ui.WebViewScreen
import com.example.dymestyandroid.ui.aicorrect.AiCorrectReviewScreen
import com.example.dymestyandroid.ui.components.common.GlassOverlayHost
import com.example.dymestyandroid.ui.components.common.SimpleDialog
import com.example.dymestyandroid.ui.components.common.LocalLayerBackdrop
import com.example.dymestyandroid.ui.components.examples.GlassEffectDemoScreen
import com.example.dymestyandroid.ui.insets.NavigationBarInsetCorrection
import com.example.dymestyandroid.ui.recorddetail.RecordDetailSearchScreen
import com.example.dymestyandroid.ui.decodeAiChatSessionIdFromRoute
import com.example.dymestyandroid.ui.theme.AppPageBackground
import com.example.dymestyandroid.ui.theme.AppPageBackgroundStyle
import com.example.dymestyandroid.ui.theme.RennorioAndroidTheme
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The app's only launcher activity: draws the app shell of [ComposableSingletonsMainActivityKt] and
 * routes what its intents carry (TARGET_ROUTE, summary-ready extras, deep links) through the
 * NavController that [AppNavigation] hands to [NavControllerHolder].
 */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        RecordingUploadManager.init(applicationContext)
        DownloadManager.init(applicationContext)
        BridgeRecordingOverlayTicker.start(applicationContext)
        BleManager.getInstance(this).attachActivity(this)
        setContent {
            RennorioAndroidTheme { ComposableSingletonsMainActivityKt.lambda1525096909() }
        }
        routeIntent(intent, isNew = false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        routeIntent(intent, isNew = true)
    }

    override fun onDestroy() {
        BleManager.getInstance(this).detachActivity(this)
        super.onDestroy()
    }

    /** Waits for the NavController (set once the start route is known), then opens the page. */
    private fun routeIntent(intent: Intent, isNew: Boolean) {
        // The launcher activity is exported, so only the routes the app's own intents put here open.
        val target = intent.getStringExtra(EXTRA_TARGET_ROUTE)?.takeIf { it in TARGET_ROUTES }
        val summary = intent.readSummaryReadyPayload()
        val summaryType = intent.getStringExtra(EXTRA_SUMMARY_READY_TYPE)
        if (target == null && summary == null && !(isNew && intent.data != null)) return
        intent.removeExtra(EXTRA_TARGET_ROUTE)
        intent.clearSummaryReadyExtras()
        lifecycleScope.launch {
            var nav = NavControllerHolder.navController
            while (nav == null) {
                kotlinx.coroutines.delay(50)
                nav = NavControllerHolder.navController
            }
            // Nothing opens over the login page; the user signs in first.
            if (nav.currentDestination?.route == "login") return@launch
            when {
                target == "bridgeRecording" -> NavControllerHolder.navigateToBridgeRecordingIfActive()
                target != null -> if (nav.currentDestination?.route != target) {
                    nav.navigate(target) { launchSingleTop = true }
                }
                summary != null -> navigateToSummaryDetail(this@MainActivity, nav, summary, summaryType)
                else -> nav.handleDeepLink(intent)
            }
        }
    }

    companion object {
        const val EXTRA_TARGET_ROUTE = "TARGET_ROUTE"

        /** The routes the app's notifications, overlay and voice actions send in [EXTRA_TARGET_ROUTE]. */
        private val TARGET_ROUTES = setOf(
            "translation",
            "bridgeRecording",
            "schedule",
            "intelligentAssistant?forceNewSession=true&useAiChatQuickPromptIcons=true",
        )
    }
}

/**
 * 当前是否在录音页（比较 currentDestination?.route）。
 */
private fun isOnRecordingScreen(navController: NavHostController): Boolean {
    // Compares against the bare route pattern, so it is true only when the top destination is
    // exactly "bridgeRecording", which takes no arguments; a null destination gives false.
    return navController.currentDestination?.route == "bridgeRecording"
}

/**
 * 玻璃效果演示页入口（未注册到导航图）。
 */
@Composable
private fun NavBackStackEntry.AppNavigationGlassEffectDemoEntry(controller: NavHostController) {
    // Passes the given controller straight to GlassEffectDemoScreen; the receiver entry is not
    // read.
    GlassEffectDemoScreen(controller)
}

/**
 * 未登录认证流程：登录 / 注册 / 忘记密码 / 修改密码 页面；空路由也视为此类。
 */
private fun isAuthFullBleedRoute(route: String?): Boolean {
    // destination.route holds the registered pattern, not the filled-in path. So
    // "register?email={email}" matches through startsWith, a null or blank route gives true, and
    // "main" gives false.
    val r = route ?: return true
    return r.isBlank() || r == "login" || r == "forgot" || r == "change" || r.startsWith("register")
}

/**
 * Compose 导航主入口：NavHost、固件更新弹窗与全局错误弹窗。
 */
@Composable
fun AppNavigation(startDestination: String = "login") {
    // rememberNavController keeps the same controller across recompositions; the DisposableEffect
    // below is keyed on it and runs again only if a new instance is created.
    val navController = rememberNavController()

    // 初始化导航控制器
    DisposableEffect(navController) {
        // Hands the controller to NavControllerHolder once per controller instance;
        // NavControllerReleaser clears it again when this composable leaves.
        NavControllerHolder.navController = navController
        Timber.tag("NavDebug").d("导航控制器已初始化")
        NavControllerReleaser(navController)
    }

        // Delegated state: any new value from FirmwareUpdateChecker.ui recomposes this function,
        // and the dialog further down is shown or removed from it.
        val ota by FirmwareUpdateChecker.ui.collectAsState()
    // 当前路由；回退栈为空时使用起始路由
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Before the first back stack entry exists, the route falls back to startDestination. With the
    // default "login", the first frame is treated as an auth route and the inset correction stays
    // off.
    val currentRoute = backStackEntry?.destination?.route ?: startDestination

    // Every layer below, including the dialogs, is composed inside GlassOverlayHost and
    // NavigationBarInsetCorrection.
    GlassOverlayHost {
        // 认证全屏路由之外才启用导航栏 inset 修正
        val navBarInsetVisible = !isAuthFullBleedRoute(currentRoute)
        NavigationBarInsetCorrection(navBarInsetVisible) {

        // 背景层：写入 layerBackdrop，供玻璃效果采样
        val backdrop = rememberLayerBackdrop {
            // The recording lambda draws the content it wraps unchanged; the same content is
            // captured into the backdrop so it can be sampled.
            drawContent()
        }

        // Children of this Box are stacked in order: the recorded background first, then the
        // NavHost, then the update and error dialogs composed after it.
        Box(modifier = Modifier.fillMaxSize()) {
            // Only this inner Box carries the layerBackdrop modifier, so the backdrop holds the
            // ambient page background and none of the screen content drawn over it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .layerBackdrop(backdrop = backdrop)
            ) {
                // The ambient background sits behind every route, so screens that leave their own
                // background transparent show it.
                AppPageBackground.Content(style = AppPageBackgroundStyle.Ambient)
            }

            // Every screen in the NavHost and both dialogs are composed inside this provider. They
            // can read the same backdrop instance through LocalLayerBackdrop.
            CompositionLocalProvider(LocalLayerBackdrop provides backdrop) {
                // All four transitions come from NavigationAnimations. Forward navigation uses the
                // push pair and popping uses the pop pair, for every route alike.
                NavHost(
                    navController = navController,
                    startDestination = startDestination,
                    enterTransition = { NavigationAnimations.enterPush() },
                    exitTransition = { NavigationAnimations.exitPush() },
                    popEnterTransition = { NavigationAnimations.enterPop() },
                    popExitTransition = { NavigationAnimations.exitPop() }
                ) {
                    // No arguments; this is also the default startDestination of AppNavigation.
                    composable("login") { LoginScreen(navController) }
            composable(
                "register?email={email}",
                arguments = listOf(
                    androidx.navigation.navArgument("email") {
                        type = androidx.navigation.NavType.StringType
                        defaultValue = ""
                    }
                )
            ) { entry ->
                val email = Uri.decode(entry.arguments?.getString("email") ?: "")
                // RegisterScreen is used by three routes and its first argument tells them apart:
                // 0 here, 1 for "forgot", 2 for "change".
                RegisterScreen(0, navController, email)
            }
            // No email is passed here, so RegisterScreen uses its own default for that parameter.
            composable("forgot") { RegisterScreen(1, navController) }
            // 修改密码
            composable("change") { RegisterScreen(2, navController) }

                composable("main") { com.example.dymestyandroid.ui.MainScreen(navController) }
                composable("search") { SearchScreen(navController) }
                composable("device") { DeviceScreen(navController) }
                composable("translation") {
                    TranslationScreen(navController = navController)
                }
                composable("schedule") { ScheduleScreen(navController) }
            // The bare route opens the chat with an empty session id and businessId -1.
            composable("aiChat") { AiChatScreen(navController, "", businessId = -1L) }
            // Four aiChat patterns are registered; which one matches depends on how many path
            // segments follow "aiChat". For example, "aiChat/s1/42/recording?operationId=op" lands
            // here with businessId 42, chatType "recording" and operationId "op".
            composable(
                "aiChat/{sessionId}/{businessId}/{chatType}?operationId={operationId}",
                arguments = listOf(
                    androidx.navigation.navArgument("sessionId") { type = androidx.navigation.NavType.StringType },
                    androidx.navigation.navArgument("businessId") { type = androidx.navigation.NavType.LongType; defaultValue = -1L },
                    androidx.navigation.navArgument("chatType") { type = androidx.navigation.NavType.StringType; defaultValue = "recording" },
                    androidx.navigation.navArgument("operationId") { type = androidx.navigation.NavType.StringType; defaultValue = "" }
                )
            ) { entry ->
                val raw = entry.arguments?.getString("sessionId")
                // The raw session segment goes through decodeAiChatSessionIdFromRoute before use;
                // all three aiChat patterns with a sessionId do this.
                val sessionId = decodeAiChatSessionIdFromRoute(raw)
                val businessId = entry.arguments?.getLong("businessId") ?: -1L
                // The declared default is "recording", but the fallback used when arguments are
                // null is an empty string.
                val chatType = entry.arguments?.getString("chatType") ?: ""
                val operationId = entry.arguments?.getString("operationId") ?: ""
                AiChatScreen(navController, sessionId, businessId = businessId, chatType = chatType, operationId = operationId)
            }
            // Two-segment form: the second segment is named recordingServerId in the route but is
            // passed on as businessId, with -1 when absent.
            composable(
                "aiChat/{sessionId}/{recordingServerId}",
                arguments = listOf(
                    androidx.navigation.navArgument("sessionId") { type = androidx.navigation.NavType.StringType },
                    androidx.navigation.navArgument("recordingServerId") { type = androidx.navigation.NavType.LongType; defaultValue = -1L }
                )
            ) { entry ->
                val raw = entry.arguments?.getString("sessionId")
                val sessionId = decodeAiChatSessionIdFromRoute(raw)
                val recordingServerId = entry.arguments?.getLong("recordingServerId") ?: -1L
                AiChatScreen(navController, sessionId, businessId = recordingServerId)
            }
            // Session-only form; businessId is always -1 here.
            composable("aiChat/{sessionId}", arguments = listOf(androidx.navigation.navArgument("sessionId") { type = androidx.navigation.NavType.StringType })) { entry ->
                val raw = entry.arguments?.getString("sessionId")
                val sessionId = decodeAiChatSessionIdFromRoute(raw)
                AiChatScreen(navController, sessionId, businessId = -1L)
            }
            composable("dual") { DualScreen(navController) }
            // fromProfile is declared as a string, not a boolean.
            composable("template?fromProfile={fromProfile}", arguments = listOf(androidx.navigation.navArgument("fromProfile") { type = androidx.navigation.NavType.StringType; defaultValue = "false" })) { entry ->
                val fromProfileStr = entry.arguments?.getString("fromProfile") ?: "false"
                // Only the exact text "true" counts; "TRUE", "1" or a missing value give false.
                val isFromProfile = fromProfileStr == "true"
                TemplateScreen(navController, isFromProfile)
            }
            composable("createTemplate") { CreateTemplateScreen(navController) }
            composable("templateConfig") { TemplateConfigScreen(navController) }
            // The id segment must parse as an Int for this route to match. Whether the screen
            // edits or creates is decided below from the previous entry.
            composable("templateEdit/{id}", arguments = listOf(androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.IntType })) { entry ->
                val id = entry.arguments?.getInt("id") ?: -1
                val mode = run {
                    val prev = navController.previousBackStackEntry
                    // The caller is expected to put "editTemplateId" into its own savedStateHandle
                    // before navigating here; the value is read from the previous back stack
                    // entry.
                    val passedId = prev?.savedStateHandle?.get<Int>("editTemplateId")
                    // Edit mode needs the saved id to equal the route id and be positive. If id 7
                    // was saved and the route is templateEdit/7, the screen edits; templateEdit/8
                    // or a missing saved id falls back to Create.
                    if (passedId != null && passedId == id && id > 0) {
                        // Only the id is known here; the other Template fields are empty or null
                        // placeholders for CreateTemplateScreen to work with.
                        TemplateMode.Edit(Template(id, "", "", "", ""))
                    } else {
                        TemplateMode.Create
                    }
                }
                // templateId gets the route id in both modes, so a Create screen still sees the
                // number from the path.
                CreateTemplateScreen(navController, mode = mode, templateId = id)
            }
            // Besides the plain "assistant" route, the deep link pattern listed here also opens
            // AssistantScreen from outside the app.
            composable(
                "assistant",
                deepLinks = listOf(navDeepLink { uriPattern = "rennorio://assistant/intelligent" })
            ) { AssistantScreen(navController) }
            composable("assistant/call") { AssistantCallScreen(navController) }

                // 个人资料编辑（嵌套导航图）
            navigation(startDestination = "profile/edit", route = "profile") {
                // Navigating to "profile" enters this nested graph at "profile/edit". Its child
                // routes share the graph, so popping to "profile" clears all of them.
                composable("profile/edit") { EditProfileScreen(navController) }
                composable("profile/edit/nickname") { ChangeNicknameScreen(navController) }
                composable("profile/edit/phone") { ChangePhoneScreen(navController) }
                // 国家码选择页
                composable("profile/edit/country") { CountryPickerScreen(navController) }
                // 使用场景
                composable("profile/edit/usage-scenarios") { UsageScenariosScreen(navController) }
                }
            // The following routes take no arguments and just hand the controller to their screen.
            composable("trusted") { TrustedDevicesScreen(navController) }
                composable("security") { AccountSecurityScreen(navController) }
                composable("logoff") { LogOffScreen(navController) }
                composable("settings") { SettingsScreen(navController) }
                composable("faq") { FAQScreen(navController) }
            composable("feedback") { FeedbackScreen(navController) }
                composable("about") { AboutUsScreen(navController) }
                composable("messages") { MessageScreen(navController) }
                composable("loss") { LossScreen(navController) }
                // 添加邮箱账号页面
                composable("addMailAccount") { AddMailAccountScreen(navController = navController) }
                // 记录历史页面（入参：可选 historyId）
                composable(
                    route = "recordHistoryScreen/{historyId}?durText={durText}",
                    arguments = listOf(
                        androidx.navigation.navArgument("historyId") { type = androidx.navigation.NavType.LongType; defaultValue = -1L },
                        androidx.navigation.navArgument("durText") { type = androidx.navigation.NavType.StringType; defaultValue = "" }
                    )
                ) { entry ->
                    val hid = entry.arguments?.getLong("historyId") ?: -1L
                    // Surrounding spaces are trimmed, and empty text becomes null, so
                    // "?durText=%20" reaches the screen as null.
                    val durText = entry.arguments?.getString("durText")?.trim()?.takeIf { it.isNotEmpty() }
                    // Ids of zero or below, including the -1 default, become null.
                    // "recordHistoryScreen/15" gives 15 and "recordHistoryScreen/-1" gives null.
                    RecordHistoryScreen(navController, hid.takeIf { it > 0 }, durText)
                }
                // Path without a history id; it passes null directly, the same result as a
                // non-positive id in the pattern above.
                composable("recordHistoryScreen") { RecordHistoryScreen(navController, null) }
                // 文件夹下的录音列表页面（translationFolderId 默认 -1）
                composable("folderRecordings/{folder}/{translationFolderId}", arguments = listOf(
                    androidx.navigation.navArgument("folder") { type = androidx.navigation.NavType.StringType },
                    androidx.navigation.navArgument("translationFolderId") { type = androidx.navigation.NavType.LongType; defaultValue = -1L }
                )) { entry ->
                    val folder = Uri.decode(entry.arguments?.getString("folder") ?: "Default")
                    // -1 is the declared default when no translation folder id is given.
                    val folderId = entry.arguments?.getLong("translationFolderId") ?: -1L
                    FolderRecordingsScreen(navController, folder, folderId)
                }
                // 详情页支持可选 seekMs
                composable(
                    route = "recordDetail/{id}?seekMs={seekMs}",
                    arguments = listOf(
                        androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.StringType },
                        // 默认 -1
                        androidx.navigation.navArgument("seekMs") { type = androidx.navigation.NavType.LongType; defaultValue = -1L }
                    )
                ) { entry ->
                    val owner = entry
                    // This lambda reads neither id nor seekMs. The ViewModel comes from
                    // recordDetailViewModel on this entry, which the aiCorrect route below looks
                    // up again by back stack entry.
                    RecordDetailScreen(navController, recordDetailViewModel(owner))
                }
                // 录音详情内搜索页
                composable(
                    route = "recordDetail/{id}/search",
                    arguments = listOf(
                        androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.StringType }
                    )
                ) { entry ->
                    val id = entry.arguments?.getString("id")
                    // A non-numeric id gives null; then nothing is composed and the destination
                    // shows as an empty screen.
                    val longId = id?.toLongOrNull()
                    if (longId != null) {
                        RecordDetailSearchScreen(navController, recordId = longId)
                    }
                }
                // AI 纠错：serverRecordId 为空时传 "0"
                composable(
                    route = "recordDetail/{id}/aiCorrect?serverRecordId={serverRecordId}&operationId={operationId}",
                    arguments = listOf(
                        androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.StringType },
                        androidx.navigation.navArgument("serverRecordId") { type = androidx.navigation.NavType.StringType },
                        androidx.navigation.navArgument("operationId") {
                            type = androidx.navigation.NavType.StringType
                            defaultValue = ""
                        }
                    )
                ) { entry ->
                    val localId = entry.arguments?.getString("id")?.toLongOrNull() ?: -1L
                    val sid = entry.arguments?.getString("serverRecordId") ?: ""
                    // Only operationId is percent-decoded; serverRecordId is used as received.
                    val operationId = Uri.decode(entry.arguments?.getString("operationId") ?: "")
                    // 当前栈上已有 recordDetail 时复用其 ViewModel，否则为 null
                    val owner = remember(localId) {
                        runCatching {
                            navController.getBackStackEntry("recordDetail/$localId")
                        }.getOrNull()
                    }
                    // With no matching detail entry, vm is null and AiCorrectReviewScreen receives
                    // no shared ViewModel.
                    val vm = owner?.let { recordDetailViewModel(it) }
                    // A blank serverRecordId is replaced by "0", so
                    // "recordDetail/5/aiCorrect?serverRecordId=" passes "0" while "…=abc" passes
                    // "abc".
                    AiCorrectReviewScreen(
                        navController = navController,
                        localRecordId = localId,
                        serverRecordId = if (sid.isBlank()) "0" else sid,
                        operationId = operationId,
                        recordDetailViewModel = vm,
                    )
                }
                // 下载列表
                composable(
                    route = "downloadList?tab={tab}",
                    arguments = listOf(
                        androidx.navigation.navArgument("tab") { type = androidx.navigation.NavType.StringType; defaultValue = "record" }
                    )
                ) { entry ->
                    val sectionParam = entry.arguments?.getString("tab") ?: "record"
                    // Any tab text is passed through unchecked; only a missing value becomes
                    // "record".
                    DownloadListScreen(navController, sectionParam)
                }
                // 兜底：若无参数被导航，强制使用 "record"
                composable("downloadList") { DownloadListScreen(navController, "record") }
                // 内置浏览器
                composable(
                    route = "webview?title={title}&url={url}",
                    arguments = listOf(
                        androidx.navigation.navArgument("title") { type = androidx.navigation.NavType.StringType },
                        androidx.navigation.navArgument("url") { type = androidx.navigation.NavType.StringType },
                    )
                ) { entry ->
                    val title = entry.arguments?.getString("title").orEmpty()
                    // Both arguments are plain non-null strings with no default; orEmpty turns a
                    // null read into an empty string before WebViewScreen gets it.
                    val url = entry.arguments?.getString("url").orEmpty()
                    WebViewScreen(navController, title, url)
                }
                composable("userGuide") { UserGuideListScreen(navController) }
                // id must parse as a Long to match; 0 is only a fallback for a null bundle.
                composable("userGuide/detail/{id}", arguments = listOf(androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.LongType })) { entry ->
                    val id = entry.arguments?.getLong("id") ?: 0L
                    UserGuideDetailScreen(navController, id)
                }
                // AI 智能助手：autoStart=1 时自动开始
            composable(
                route = "intelligentAssistant?autoStart={autoStart}&sessionId={sessionId}&chatType={chatType}&sourceType={sourceType}&resume={resume}&anchorMessageId={anchorMessageId}&forceNewSession={forceNewSession}&useAiChatQuickPromptIcons={useAiChatQuickPromptIcons}",
                arguments = listOf(
                    androidx.navigation.navArgument("autoStart") { type = androidx.navigation.NavType.IntType; defaultValue = 0 },
                    androidx.navigation.navArgument("sessionId") { type = androidx.navigation.NavType.StringType; defaultValue = "" },
                    androidx.navigation.navArgument("chatType") { type = androidx.navigation.NavType.StringType; defaultValue = "" },
                    androidx.navigation.navArgument("sourceType") { type = androidx.navigation.NavType.StringType; defaultValue = "" },
                    androidx.navigation.navArgument("resume") { type = androidx.navigation.NavType.BoolType; defaultValue = false },
                    androidx.navigation.navArgument("anchorMessageId") { type = androidx.navigation.NavType.LongType; defaultValue = 0L },
                    androidx.navigation.navArgument("forceNewSession") { type = androidx.navigation.NavType.BoolType; defaultValue = false },
                    androidx.navigation.navArgument("useAiChatQuickPromptIcons") { type = androidx.navigation.NavType.BoolType; defaultValue = false }
                )
            ) { entry ->
                val autoStartFlag = entry.arguments?.getInt("autoStart") ?: 0
                // Blank strings count as absent: an empty sessionId, chatType or sourceType
                // reaches the screen as null, not "".
                val sessionId = entry.arguments?.getString("sessionId")?.takeIf { it.isNotBlank() }
                val chatType = entry.arguments?.getString("chatType")?.takeIf { it.isNotBlank() }
                val sourceType = entry.arguments?.getString("sourceType")?.takeIf { it.isNotBlank() }
                val resume = entry.arguments?.getBoolean("resume") ?: false
                // The 0 default and any negative id become null, so only a positive anchor message
                // id is passed on.
                val anchorMessageId = entry.arguments?.getLong("anchorMessageId")?.takeIf { it > 0L }
                val forceNewSession = entry.arguments?.getBoolean("forceNewSession") ?: false
                val useQuickPromptIcons = entry.arguments?.getBoolean("useAiChatQuickPromptIcons") ?: false
                // autoStart is true only when the flag is exactly 1; 0, 2 or any other value gives
                // false.
                // forceNewSession and useAiChatQuickPromptIcons are read for their callers, but the
                // screen takes neither.
                IntelligentAssistantScreen(
                    navController = navController,
                    autoStart = autoStartFlag == 1,
                    resumeSessionId = sessionId,
                    resumeChatType = chatType,
                    resumeHistorySourceType = sourceType,
                    resumeWithoutCreate = resume,
                    resumeAnchorMessageId = anchorMessageId
                )
            }
            // side defaults to "from" when the query is left out.
            composable(
                route = "language_select?side={side}",
                arguments = listOf(
                    androidx.navigation.navArgument("side") { type = androidx.navigation.NavType.StringType; defaultValue = "from" }
                )
            ) { entry ->
                val side = entry.arguments?.getString("side") ?: "from"
                LanguageSelectionScreen(navController, side = side)
            }

                // 录音页面
                composable("bridgeRecording") { BridgeRecordingScreen(navController) }
                // 语言设置
                composable("languageSettings") { LanguageSettingsScreen(navController) }
                // AI 助手：聊天设置总入口
                composable("assistantChatSettings") { AssistantChatSettingsScreen(navController) }
            // These assistant settings and conversation history routes take no arguments.
            composable("assistantVoiceSettings") { AssistantVoiceSettingsScreen(navController) }
            composable("assistantDefaultOpenMode") { AssistantDefaultOpenModeScreen(navController) }
            composable("assistantFontSizeSettings") { AssistantFontSizeSettingsScreen(navController) }
            composable("conversationHistory") { ConversationHistoryScreen(navController) }
            composable("conversationHistory/search") { ConversationHistorySearchScreen(navController) }
                // The route parameter is spelled "tittle" and its default is empty; sourceType
                // defaults to "ai_voice". The whole back stack entry is passed, so
                // ConversationDetailScreen reads these arguments itself.
                composable(
                    "conversationDetail/{conversationId}?sourceType={sourceType}&tittle={tittle}",
                    arguments = listOf(
                        navArgument("conversationId") { type = NavType.StringType },
                        navArgument("sourceType") { type = NavType.StringType; defaultValue = "ai_voice" },
                        navArgument("tittle") { type = NavType.StringType; defaultValue = "" }
                    )
                ) { backStackEntry ->
                    ConversationDetailScreen(
                        navController = navController,
                        backStackEntry = backStackEntry
                    )
                }
                // 会员页面（入参：可选 tier）
                composable(
                    route = "membership?tier={tier}",
                    arguments = listOf(
                        androidx.navigation.navArgument("tier") { type = androidx.navigation.NavType.StringType; nullable = true; defaultValue = null }
                    )
                ) { entry ->
                    val tier = entry.arguments?.getString("tier")
                    // tier is declared nullable with a null default, so leaving out the query
                    // passes null, not an empty string.
                    MembershipScreen(navController, currentUserTier = tier)
                }
                // 会员权益详情页
                composable("membershipDetail") { MembershipDetailScreen(navController) }
            }
            // The dialog is composed only while the state's show flag is set. Its three lambdas
            // are passed by position: the first calls FirmwareUpdateChecker.hide(), the second
            // does nothing, and the third calls dismissSession().
            ota.takeIf { it.show }?.let { st ->
        FirmwareUpdateDialog(
            st.version,
            st.notes,
            st.url,
            { FirmwareUpdateChecker.hide() },
            {},
            { FirmwareUpdateChecker.dismissSession() }
        )
            }
            // Collected here, beside the NavHost, so an error raised through AppGlobalDialogBus
            // from any screen appears over whatever route is current.
            val dialogMsg by AppGlobalDialogBus.errorMessage.collectAsState()
            // The dialog is visible while the message is non-null. Dismissing calls dismissError
            // on the bus, and orEmpty supplies the text while the value is null.
            SimpleDialog(
                dialogMsg != null,
                { AppGlobalDialogBus.dismissError() },
                dialogMsg.orEmpty(),
                "确定"
            )
            }
        }
        }
    }
}

/**
 * Preview of RennorioAndroidTheme with an empty content lambda, so it shows no app screen.
 */
@Composable
@Preview(showBackground = true)
fun DefaultPreview() { RennorioAndroidTheme { } }
