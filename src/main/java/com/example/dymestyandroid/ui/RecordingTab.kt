/*
 * Helpers for translation folders: one checks whether a typed folder name clashes with a reserved
 * default name, comparing trimmed text case-insensitively against a constant and two localized
 * strings; the other turns a folder's createdAt text into epoch milliseconds, giving
 * Long.MAX_VALUE when it is missing or unparsable.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.ui.components.common.AppDialog
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.EditNameDialog
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.viewmodel.RecordTabUiState
import android.content.Context
import androidx.compose.ui.unit.Dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TranslationFolderDto
import java.time.Instant
import kotlin.math.abs
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.storage.FolderCatalogEvents
import com.example.dymestyandroid.storage.TranslationPrefs
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.viewmodel.RecordTabViewModel
import com.example.dymestyandroid.utils.ToastUtils
import com.example.dymestyandroid.utils.UserDataUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.Locale
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.api.AudioUploadRecordListDTO
import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.ui.components.common.SearchBar
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textBlack20
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleCombinedClick
import com.example.dymestyandroid.utils.DateTimeFormatter
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

private const val DEFAULT_FOLDER = "Default"

private const val LOG_TAG_TRANSLATION_FOLDER_DBG = "TranslationFolderDbg"

/** True when the Dp value is neither infinite nor NaN. */
private fun Dp.isFiniteDp(): Boolean = abs(value) <= Float.MAX_VALUE

/** True when the trimmed name matches one of the reserved default folder names, ignoring case. */
private fun isReservedDefaultFolderName(ctx: Context, rawName: String): Boolean {
    val s = rawName.trim()
    // Blank input returns false before any string resource is read.
    if (s.isEmpty()) return false
    val blocked = setOf(
        DEFAULT_FOLDER,
        ctx.getString(R.string.file_default),
        ctx.getString(R.string.translation_history_unassigned_folder),
    ).map { it.trim() }
        .filter { it.isNotEmpty() }
    return blocked.any { it.equals(s, ignoreCase = true) }
}

private fun translationFolderCreatedAtMillis(folder: TranslationFolderDto): Long {
    val s = folder.createdAt.orEmpty().trim()
    if (s.isEmpty()) return Long.MAX_VALUE

    val allDigits = s.all { it.isDigit() }
    if (allDigits) {
        // Digit strings too long for a Long give null here and so Long.MAX_VALUE.
        val n = s.toLongOrNull() ?: return Long.MAX_VALUE
        // Ten digits are seconds and thirteen are milliseconds; any other length below 10^12 is
        // scaled as seconds, so 12345 becomes 12345000.
        return when (s.length) {
            10 -> n * 1000L // seconds
            13 -> n // millis
            else -> if (n < 1_000_000_000_000L) n * 1000L else n // best effort
        }
    }

    // Non-numeric values are parsed as ISO-8601 instants
    return runCatching { Instant.parse(s).toEpochMilli() }.getOrDefault(Long.MAX_VALUE)
}

/*
 * Builds the recording tab, which shows either the recording list or the translation history list,
 * and keeps a RecordTabViewModel loaded for the current user. The composable reads the view
 * model's uiState, the login flag and the current user. A set of keyed effects turns changes in
 * sub tab, search text, search type, user or back stack entry into view model calls. It checks
 * whether the user is still logged in and moves to the login screen when both the login state and
 * the token are absent. The folder lists are sorted and all state is handed to content inside a
 * transparent Scaffold.
 */

@Composable
fun RecordingTab(modifier: Modifier = Modifier, navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository is remembered, so it is built once while this composable stays in
    // composition, not on every recomposition.
    val repository = remember { RecordingRepository(context) }
    val viewModel: RecordTabViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The view model gets the application context rather than the composable's
                // context, because it can outlive the screen that created it.
                return RecordTabViewModel(context.applicationContext) as T
            }
        }
    )
    val vmState = viewModel.uiState.collectAsState()
    val uiState by vmState
    val backStackEntry by navController.currentBackStackEntryAsState()

    // 订阅 UserPrefs.isLoggedIn，登录状态变化时能及时反映
    val isLoggedInFlow = remember { UserPrefs.isLoggedIn(context) }
    val isLoggedIn by isLoggedInFlow.collectAsState(false)

    // 当前用户及其 uid
    val (user, uid) = UserDataUtils.rememberUser(context)

    // Default 句库对应的服务器 id，按当前 user.id 监听
    val translationDefaultFolderServerIdState =
        TranslationPrefs.observeTranslationDefaultFolderServerId(context, user?.id ?: 0L)
            .collectAsState(initial = null)
    val translationDefaultFolderServerId by translationDefaultFolderServerIdState

    val folders = uiState.folders
    val folderCounts = uiState.counts
    val folderLatestCreatedAt = uiState.folderLatestCreatedAt
    val folderLoading = uiState.loading
    val isEditMode = remember { mutableStateOf(false) }
    val newFolderName = remember { mutableStateOf("") }

    // 分段标签：Recording List / Translation List
    val mainGlassSegmentLabels =
        listOf(
            R.string.record_list,
            R.string.translation_list,
        )
    // main 路由的 NavBackStackEntry（不存在时为 null）
    val mainStackEntry =
        remember(navController) {
            try {
                // getBackStackEntry throws when no "main" entry is on the stack, so the failure is
                // turned into null; remember keyed on navController does this lookup only once per
                // controller.
                navController.getBackStackEntry("main")
            } catch (_: Throwable) {
                null
            }
        }
    // With no main entry, a remembered empty state stands in, so the effect below only ever sees
    // "" and never switches sub tab.
    val pendingSubTabFromSavedState by
        mainStackEntry?.savedStateHandle
            ?.getStateFlow("switch_recording_sub_tab", "")
            ?.collectAsState(initial = "")
            ?: remember { mutableStateOf("") }

    // 监听 SavedStateHandle 的变化，实现跨 Tab 请求切换子 Tab
    LaunchedEffect(pendingSubTabFromSavedState) {
        // Another tab asks for a switch by writing a sub tab name into the main entry's
        // SavedStateHandle. Writing "" back after it is consumed lets the same request be sent
        // again. The rerun caused by that reset does nothing because the value is empty.
        if (pendingSubTabFromSavedState.isNotEmpty()) {
            viewModel.onSubTabChanged(pendingSubTabFromSavedState)
            mainStackEntry?.savedStateHandle?.set("switch_recording_sub_tab", "")
        }
    }

    // Only "History", in any letter case, picks the translation history list. Any other value,
    // including "", falls back to the recording list: "history" gives History and "Recent" gives
    // Recording.
    val tab: TabRecord =
        if (uiState.selectedSubTab.equals("History", ignoreCase = true)) TabRecord.History else TabRecord.Recording

    // 搜索关键词初始值取自 uiState
    val searchQueryState = remember { mutableStateOf(uiState.searchQuery) }
    val searchQuery by searchQueryState
    val isSearchExpanded = remember { mutableStateOf(false) }
    val localListState = rememberLazyListState()
    val translationLocalListState = rememberLazyListState()
    val recListState = rememberLazyListState()
    // 服务端搜索状态 - 从 uiState 获取
    val remoteSearchType = uiState.remoteSearchType
    /** 输入后 200ms 防抖期间及切换搜索类型后等待远程结果时为 true */
    var isSearchPendingNetworkDebounce by remember { mutableStateOf(false) }
    // remoteSearchType 首次触发时仅标记为就绪，不发起搜索
    var isSearchTypeChangeInitialized by remember { mutableStateOf(false) }
    val remoteHits = uiState.remoteHits
    val remoteSearchLoading = uiState.remoteSearchLoading
    val remoteSearchError = uiState.remoteSearchError
    val hasActiveSearchQuery = searchQuery.trim().isNotEmpty()
    // The search bar shows a spinner both while the request runs and during the debounce gap
    // before it starts.
    val searchBarLoading = remoteSearchLoading || isSearchPendingNetworkDebounce

    val focusManager = LocalFocusManager.current
    // sc is the search scope passed to every searchRemote call, so the remote search always
    // matches the visible list.
    val sc = if (tab == TabRecord.Recording) "recording" else "translation"
    val historyGlassSearchTypes =
        when (tab) {
            TabRecord.Recording -> recordingHistorySearchTabs()
            TabRecord.History -> translationHistorySearchTabs()
        }

    // 关键词、tab 或 uid 变化时同步关键词并远程搜索
    // 非空关键词使用 debounce（200ms）统一延迟，避免频繁请求
    LaunchedEffect(searchQuery, tab, uid) {
        // A new searchQuery, tab or uid cancels the running effect, including one still inside the
        // 200 ms delay. Typing "a" and then "ab" within 200 ms sends a single search, for "ab".
        val hasQuery = searchQuery.trim().isNotEmpty()
        // 先同步持久化状态，确保 screen 变化能立即反映
        viewModel.onSearchQueryChanged(searchQuery)

        // 当清空搜索时立即加载，否则 debounce 200ms
        if (!hasQuery) {
            isSearchPendingNetworkDebounce = false
            if (uid > 0) {
                viewModel.searchRemote(sc)
            }
            return@LaunchedEffect
        }

        // The pending flag set here is cleared by the remoteSearchLoading effect below once the
        // request finishes, or right away when the query is emptied.
        isSearchPendingNetworkDebounce = true
        kotlinx.coroutines.delay(200)
        if (uid > 0) {
            viewModel.searchRemote(sc)
        }
    }

    // remoteSearchType 变化时按新类型重新搜索（跳过首次触发）
    LaunchedEffect(remoteSearchType) {
        // This effect also runs when it first enters composition. The remembered flag swallows
        // that first run, so only a real change of search type starts a search, and it starts
        // without the debounce delay.
        if (!isSearchTypeChangeInitialized) {
            isSearchTypeChangeInitialized = true
            return@LaunchedEffect
        }
        // 仅在已有关键词时按当前类型补查
        if (searchQuery.trim().isEmpty() || uid <= 0) return@LaunchedEffect
        isSearchPendingNetworkDebounce = true
        viewModel.searchRemote(sc)
    }

    LaunchedEffect(remoteSearchLoading) {
        // Loading turning false ends the pending period begun by the debounce or by the search
        // type change.
        if (!remoteSearchLoading) isSearchPendingNetworkDebounce = false
    }

    // 列表内容使用的界面状态
    val isSearchTypeSelectorExpanded = remember { mutableStateOf(false) }
    val showCreateFolderDialog = remember { mutableStateOf(false) }
    val renamingFolderId = remember { mutableStateOf<String?>(null) }
    val renameInput = remember { mutableStateOf("") }
    val draggingFolderName = remember { mutableStateOf("") }
    val createFolderParentId = remember { mutableStateOf("") }
    val draggingFolderId = remember { mutableStateOf<String?>(null) }
    val listContainerBounds = remember { mutableStateOf<Rect?>(null) }

    // 翻译句库相关状态
    val translationFolders = uiState.translationFolders
    val translationHistoryCountByFolderId = uiState.translationHistoryCountByFolderId
    val translationHistoryNullFolderCount = uiState.translationHistoryNullFolderCount
    val translationFolderLoading = uiState.translationFolderLoading

    // 用户、tab 或当前页面变化时重新加载数据
    val userId = user?.id
    val mainBackStackEntryId = backStackEntry?.id
    // Keying on the current back stack entry id reloads data again when the user comes back to
    // this screen. The route check limits the reload to the main route, or to the case where the
    // route is not known.
    LaunchedEffect(tab, userId, mainBackStackEntryId) {
        // 只响应 main route (MainTab route = "main")，避免子页面触发重载
        val uid = user?.id?.toInt() ?: 0
        if (uid <= 0) return@LaunchedEffect
        // For example, with a detail screen on top the route is not "main", so the view model is
        // not asked to load.
        if (backStackEntry?.destination?.route == null || backStackEntry?.destination?.route == "main") {
            when (tab) {
                TabRecord.Recording -> viewModel.onRecordingTabShown(uid)
                TabRecord.History -> viewModel.onTranslationHistoryTabShown(uid)
            }
        }
    }

    val translationFolderCatalogUserId = user?.id
    // collect never finishes by itself, so this listener lives until the user id changes. A change
    // of user cancels the old collector and starts a new one for the new uid. Each refresh event
    // reloads folders through refreshFolders.
    LaunchedEffect(translationFolderCatalogUserId) {
        val uid = user?.id?.toInt() ?: return@LaunchedEffect
        FolderCatalogEvents.refresh.collect(RecordingTabFolderCatalogCollector(viewModel, uid))
    }

    // Default 句库按 id 置顶，其余按创建时间、名称（忽略大小写）、id 排序
    val translationFolderSortedTree =
        remember(translationFolders) {
            val defaults =
                translationFolders.filter { it.folderName.equals("Default", ignoreCase = true) }
                    .sortedBy { it.id }
            val others =
                translationFolders
                    .filter { !it.folderName.equals("Default", ignoreCase = true) }
                    .sortedWith(
                        compareBy<TranslationFolderDto> { translationFolderCreatedAtMillis(it) }
                            .thenComparator { a, b ->
                                a.folderName.lowercase(Locale.getDefault())
                                    .compareTo(b.folderName.lowercase(Locale.getDefault()))
                            }
                            .thenBy { it.id }
                    )
            defaults + others
        }
    // UI 中标记为默认的句库：优先 prefs 中的服务器 id；无匹配时回退最小 id
    val translationFolderUiDefaultServerId =
        remember(translationFolderSortedTree, translationDefaultFolderServerId) {
            // The row with id -2 is never treated as the default. Example: Default rows 5 and 8
            // with a stored id of 8 give 8. A stored id of 3 or null gives 5, the smallest. No
            // Default rows give null.
            val defs = translationFolderSortedTree.filter {
                it.folderName.equals("Default", ignoreCase = true) && it.id != -2L
            }
            when {
                defs.isEmpty() -> null
                else -> {
                    val prefId = translationDefaultFolderServerId
                    defs.firstOrNull { prefId != null && it.id == prefId }?.id
                        ?: defs.minOf { it.id }
                }
            }
        }

    // This effect only writes debug logs and changes no state. It lists every Default-named
    // folder, marking the one whose id matches the stored default. It then reports folder names
    // that repeat when letter case is ignored.
    LaunchedEffect(translationFolders, translationDefaultFolderServerId, user?.id) {
        val u = user ?: return@LaunchedEffect
        if (u.id <= 0L) return@LaunchedEffect
        val folders = translationFolders
        if (folders.isEmpty()) return@LaunchedEffect
        val lockedDefaultId = translationDefaultFolderServerId
        Timber.tag("TranslationFolderDbg").d(
            "uid=${u.id} prefsTranslationDefaultFolderId=$lockedDefaultId folderCount=${folders.size} " +
                "(locked id = translation save target; same name other id = extra row)",
        )
        folders.filter { it.folderName.equals("Default", ignoreCase = true) }.forEach { f ->
            val lockedRow = lockedDefaultId != null && f.id == lockedDefaultId
            Timber.tag("TranslationFolderDbg").d(
                "Default-named: id=${f.id} lockedBootstrapDefault=$lockedRow " +
                    "parentId=${f.parentId} code=${f.folderCode}",
            )
        }
        folders.groupBy { it.folderName.lowercase(Locale.getDefault()) }
            .filter { it.value.size > 1 }
            .forEach { (name, list) ->
                val ids = list.map { it.id }
                // Repeated "Default" names where every id is positive are logged at debug level.
                // Any other repeat is a warning: "Work" and "work" give a warning with both ids.
                val onlyDefaultNameWithDistinctServerIds =
                    name.equals("Default", ignoreCase = true) && ids.all { it > 0L }
                if (onlyDefaultNameWithDistinctServerIds) {
                    Timber.tag("TranslationFolderDbg").d(
                        "same display name \"Default\" on ${list.size} distinct server ids=$ids " +
                            "(data/backend duplicate names; only prefs id=$lockedDefaultId is locked; others editable)",
                    )
                } else {
                    Timber.tag("TranslationFolderDbg").w(
                        "duplicate folderName (case-insensitive) \"$name\" -> ids=$ids",
                    )
                }
            }
    }

    // 监听错误消息，非空白时提示并清除
    LaunchedEffect(uiState.error) {
        // Clearing the error after the toast sets the key back to null. If the same message
        // arrives again, the key changes again and the toast shows a second time.
        uiState.error?.takeIf { it.isNotBlank() }?.let { errorMsg ->
            ToastUtils.showShort(context, errorMsg)
            viewModel.clearError()
        }
    }

    // 上报进入页面事件，仅调用一次（不随 tab / 用户状态重触发）
    LaunchedEffect(Unit) {
        // Keyed on Unit, this logs once each time the tab enters composition, not when the tab or
        // user changes.
        EventLogger.log(context, user?.id, "record", "enter_page", "RecordingListViewController", 1)
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // 登录状态或用户变化时校验登录；确认未登录且无 token 时跳转登录页
    LaunchedEffect(isLoggedIn, user?.id) {
        Timber.tag("RecordingTab").d("🎯 LaunchedEffect触发: loggedIn=$isLoggedIn, user=${user?.id}")
        // A user already loaded in memory counts as logged in even when the stored flag still
        // reads false.
        val resolvedIsLoggedIn = isLoggedIn || user != null

        if (resolvedIsLoggedIn) {
            val uid = user?.id?.toInt() ?: 0
            if (uid > 0) {
                Timber.tag("RecordingTab").d("✅ 用户已登录，开始加载数据: uid=$uid")
                try {
                    when (tab) {
                        TabRecord.Recording -> viewModel.onRecordingTabShown(uid)
                        TabRecord.History -> viewModel.onTranslationHistoryTabShown(uid)
                    }
                } catch (e: Exception) {
                    Timber.tag("RecordingTab").e(e, "%s", "❌ LaunchedEffect失败")
                }
            } else {
                Timber.tag("RecordingTab").w("⚠️ 用户已登录但uid无效: user=${user?.id}, uid=$uid")
            }
            return@LaunchedEffect
        }

        // 等待一小段时间，让 DataStore 有机会更新（避免立即跳转）
        kotlinx.coroutines.delay(200)
        val loadedUser = UserPrefs.loadUser(context)
        val loggedInAfterDelay = UserPrefs.isLoggedIn(context).first()
        val resolvedAfterDelay = loggedInAfterDelay || loadedUser != null

        val hasToken = TokenManager.hasToken()

        // 延迟后仍未登录且没有 token，跳转到登录页面（清空栈）
        if (!resolvedAfterDelay && !hasToken) {
            Timber.tag("RecordingTab").w(
                "⚠️ 用户未登录且无Token，跳转到登录页: loggedIn=$isLoggedIn, user=${user?.id}, " +
                    "afterDelay: loggedIn=$loggedInAfterDelay, user=${loadedUser?.id}, hasToken=$hasToken",
            )
            scope.launch {
                // The relogin index is written in a separate coroutine, so navigation below does
                // not wait for the write to finish.
                TranslationPrefs.setPendingReloginTabIndex(context, 2)
            }
            // popUpTo(0) with inclusive removes every entry from the back stack. Back from the
            // login screen therefore cannot return here.
            navController.navigate("login") {
                // 清空整个返回栈，确保不会返回到已退出页面
                popUpTo(0) { inclusive = true }
            }
            return@LaunchedEffect
        }

        // The case of no token and not logged in has already returned. This branch is reached
        // exactly when the stored state says logged in, so the fall-through below covers a token
        // that is present while no user is stored.
        if (!hasToken || resolvedAfterDelay) {
            Timber.tag("RecordingTab").d("✅ 延迟检查后确认已登录: loggedIn=$loggedInAfterDelay, user=${loadedUser?.id}")
            val uid = loadedUser?.id?.toInt() ?: 0
            if (uid > 0) {
                Timber.tag("RecordingTab").d("✅ 用户已登录，开始加载数据: uid=$uid")
                try {
                    reload(loadedUser, viewModel)
                } catch (e: Exception) {
                    Timber.tag("RecordingTab").e(e, "%s", "❌ LaunchedEffect失败")
                }
            }
            return@LaunchedEffect
        }

        // token 存在但用户数据未加载：再等待 DataStore 更新后重试
        Timber.tag("RecordingTab").d("⏳ Token存在但用户数据未加载，等待DataStore更新...")
        // This second wait brings the total to 500 ms after the first check. If the user is still
        // missing, only a warning is logged and the screen stays put.
        kotlinx.coroutines.delay(300)

        // 再次检查用户数据，确认数据是否可用
        val updatedUser = UserPrefs.loadUser(context)
        if (updatedUser != null && updatedUser.id > 0L) {
            Timber.tag("RecordingTab").d("✅ 额外等待后用户数据已加载: uid=${updatedUser.id}")
            if (updatedUser.id.toInt() > 0) {
                try {
                    reload(updatedUser, viewModel)
                } catch (e: Exception) {
                    Timber.tag("RecordingTab").e(e, "%s", "❌ LaunchedEffect失败")
                }
            }
        } else {
            Timber.tag("RecordingTab").w("⚠️ Token存在但用户数据仍未加载，可能数据已损坏")
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    val currentUserState = rememberUpdatedState(user)
    val currentTabState = rememberUpdatedState(tab)
    DisposableEffect(lifecycleOwner) {
        // The effect is keyed only on the lifecycle owner. The observer reads the current tab and
        // user through updated states, so a resume refreshes the tab shown at that moment.
        refreshOnResumeEffect(lifecycleOwner, currentUserState, currentTabState, viewModel, this)
    }

    DisposableEffect(context, user) {
        reloadOnRecordFinishedEffect(context, user, viewModel, this)
    }

    // Zero content insets mean the Scaffold adds no system bar padding of its own. content
    // receives the Scaffold's padding values as its last argument.
    Scaffold(
        modifier = Modifier.background(Color.Transparent),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { top ->
        content(
            modifier,
            context,
            tab,
            viewModel,
            user,
            translationFolders,
            translationHistoryCountByFolderId,
            folderCounts,
            focusManager,
            folders,
            folderLoading,
            uid,
            folderLatestCreatedAt,
            remoteSearchType,
            hasActiveSearchQuery,
            isSearchExpanded,
            mainGlassSegmentLabels,
            searchQueryState,
            remoteHits,
            searchBarLoading,
            scope,
            repository,
            navController,
            vmState,
            recListState,
            localListState,
            translationFolderLoading,
            translationLocalListState,
            translationFolderSortedTree,
            translationFolderUiDefaultServerId,
            translationHistoryNullFolderCount,
            translationDefaultFolderServerIdState,
            draggingFolderId,
            draggingFolderName,
            renameInput,
            isSearchTypeSelectorExpanded,
            listContainerBounds,
            createFolderParentId,
            showCreateFolderDialog,
            isEditMode,
            historyGlassSearchTypes,
            remoteSearchError,
            newFolderName,
            renamingFolderId,
            top,
        )
    }
}

/*
 * Helpers for the recording tab: thin accessors over Compose state, plus two disposable-effect
 * bodies that refresh RecordTabViewModel when the screen resumes or a matching broadcast arrives,
 * and a best-effort grant of persistent read access to a content Uri. Both effects work out a user
 * id from the given user and do nothing unless it is positive. Each one registers a listener and
 * returns scope.onDispose, which removes that listener, so the caller must return that result from
 * its DisposableEffect block.
 */

/**
 * Each read or write wrapper only gets or sets the state value, and a write makes composables that
 * read that state recompose.
 */
private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag8(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText10(state: MutableState<String>): String = state.value

private fun readText17(state: MutableState<String>): String = state.value

private fun readFlag20(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag21(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag23(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag24(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag26(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag27(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag32(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag33(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag35(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag36(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText38(state: MutableState<String>): String = state.value

private fun readText41(state: MutableState<String>): String = state.value

private fun readText44(state: MutableState<String>): String = state.value

private fun readText47(state: MutableState<String>): String = state.value

private fun readNumber50(state: MutableState<Long>): Long? = state.value

private fun readNumber53(state: MutableState<Long>): Long? = state.value

internal fun reload(user: UserPrefs.User?, model: RecordTabViewModel) {
        // A null user or null id becomes 0, so for example a logged-out user gives uid 0, which
        // logs a warning and skips loading folders.
        val uid = user?.id?.toInt() ?: 0
        if (uid <= 0) {
            Timber.tag("RecordingTab").w("⚠️ reload跳过: uid无效=$uid")
            return
        }
        model.loadFolders(uid)
}

private fun refreshOnResumeEffect(
    owner: LifecycleOwner,
    userState: State<UserPrefs.User?>,
    recordState: State<TabRecord>,
    model: RecordTabViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
        // The observer reacts only to ON_RESUME. It calls RecordingsNavGuard.leave() before the
        // uid check, so that call runs even with no valid user.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                RecordingsNavGuard.leave()
                val uid = userState.value?.id?.toInt() ?: 0
                if (uid <= 0) return@LifecycleEventObserver
                Timber.tag("RecordingTab").d("🔄 [生命周期] ON_RESUME，按当前子Tab刷新")
                // The sub-tab is read when the resume arrives, so the refresh matches the sub-tab
                // shown at that moment.
                when (recordState.value) {
                    TabRecord.Recording -> model.onRecordingTabShown(uid)
                    TabRecord.History -> model.onTranslationHistoryTabShown(uid)
                }
            }
        }
        // The lifecycle brings a new observer up to its current state, so if the owner is already
        // resumed, ON_RESUME fires right away.
        owner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops resumes from reaching a user and model this
        // effect has left behind.
        return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun reloadOnRecordFinishedEffect(
    context: Context,
    user: UserPrefs.User?,
    model: RecordTabViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
        // Reloads the folder list whenever the recorder reports a finished recording
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                reload(user, model)
            }
        }
        val filter = IntentFilter().apply { addAction("com.example.dymestyandroid.recorder.RECORD_FINISHED") }
        // The overload that takes an export flag exists from TIRAMISU. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // Unregistering must use the same context that registered the receiver, or the call
        // throws.
        return scope.onDispose { context.unregisterReceiver(receiver) }
}

private fun takePersistableRead(resolver: ContentResolver, uri: Uri) {
    // runCatching swallows the SecurityException thrown when the Uri carries no persistable grant,
    // so the call may silently do nothing.
    runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
}

/*
 * Supports the recordings tab screen by translating UI events into view model calls and local
 * state changes. Tab layout results are turned into Dp offset and width pairs in a shared map. Sub
 * tab changes and search hits are routed by TabRecord, either to recording handling or to
 * translation history. The folder dialog handlers check the typed name and then create, rename or
 * delete a folder. Afterwards they clear the caller's MutableState holders so the dialog closes.
 * Cloud upload DTOs are also logged and mapped into CloudItem values.
 */

// Stores the left offset and width (in Dp) of a laid-out tab, skipping non-finite or empty measurements.
private fun reportTabMetrics(
    index: Int,
    density: Density,
    map: SnapshotStateMap<Int, Pair<androidx.compose.ui.unit.Dp, androidx.compose.ui.unit.Dp>>,
    coordinates: LayoutCoordinates,
) {
    // The offset is relative to the parent layout, and the width comes from the measured size in
    // pixels.
    val leftPx = coordinates.positionInParent().x
    val widthPx = coordinates.size.width.toFloat()
    // A NaN or infinite offset, or a zero width from a tab that has not been measured, is rejected
    // here. The map's earlier entry for this index stays as it was.
    if (!leftPx.isFinite() || !widthPx.isFinite() || widthPx <= 0f) {
        Timber.tag("RecordingTab")
            .w("skip invalid tab metrics index=$index leftPx=$leftPx widthPx=$widthPx")
        return
    }
    // The conversion uses the current density. For example, at density 2.0, a left of 120px and a
    // width of 80px become 60.dp and 40.dp.
    val dpPair = with(density) { leftPx.toDp() to widthPx.toDp() }
    if (!dpPair.first.isFiniteDp() || !dpPair.second.isFiniteDp() || dpPair.second <= 0.dp) {
        Timber.tag("RecordingTab")
            .w("skip invalid tab metrics(Dp) index=$index left=${dpPair.first} width=${dpPair.second}")
        return
    }
    // This overwrites any earlier pair for the same index, so each tab keeps only its latest valid
    // measurement.
    map[index] = dpPair
}

private fun selectSubTab(
    model: RecordTabViewModel,
    record: TabRecord,
) {
    // The view model receives the sub tab as a plain string key rather than the enum.
    model.onSubTabChanged(
        when (record) {
            TabRecord.Recording -> "Recording"
            TabRecord.History -> "History"
        },
    )
}

private fun onSearchHitClick(
    record: TabRecord,
    coroutineScope: CoroutineScope,
    context: Context,
    navController: NavHostController,
    userId: Int,
    recordingRepo: RecordingRepository,
    recordTabUiState: State<RecordTabUiState>,
    hit: UserContentSearchHitItemResp,
    body: UserContentSearchFieldMatchResp?,
) {
    // Recording hits are handed to a launched coroutine, so this returns before the hit is
    // handled. History hits are opened right away.
    when (record) {
        TabRecord.Recording ->
            coroutineScope.launch {
                navigateToSearchHit(hit, userId, recordingRepo, body, context, navController)
            }
        // This reads recordTabUiState.value at click time, so the history list current at that
        // moment is searched.
        TabRecord.History ->
            openTranslationHistoryFromSearchHit(
                context,
                navController,
                hit,
                recordTabUiState.value.translationHistories,
            )
    }
}

// Search bar whose placeholder follows the selected sub tab; the keyword is capped at 128 characters.
@Composable
private fun SearchBarSection(
    record: TabRecord,
    context: Context,
    coroutineScope: CoroutineScope,
    scrollListIdleGate: Boolean,
    listState: androidx.compose.foundation.lazy.LazyListState,
    historyListState: androidx.compose.foundation.lazy.LazyListState,
    searchListState: androidx.compose.foundation.lazy.LazyListState,
    searchKeywordState: androidx.compose.runtime.MutableState<String>,
    searchExpandedState: androidx.compose.runtime.MutableState<Boolean>,
) {
    SearchBar(
        value = searchKeywordState.value,
        onValueChange = onSearchKeywordChanged@{ next ->
            if (next.length > 128) {
                // Over-long input shows a toast and keeps only the first 128 characters. For
                // example, a pasted 130-character string is stored as its first 128.
                ToastUtils.showShort(context, R.string.search_keyword_too_long)
                searchKeywordState.value = next.take(128)
                return@onSearchKeywordChanged
            }
            searchKeywordState.value = next
        },
        placeholder = stringResource(
            id = when (record) {
                // The placeholder is chosen again on each recomposition, so it changes with the
                // selected sub tab.
                TabRecord.Recording -> R.string.file_search_recordings
                TabRecord.History -> R.string.translation_search_placeholder
            },
        ),
        modifier = Modifier.fillMaxWidth().padding(horizontal = pageContentHorizontalPadding),
        onFocusChange = { expanded ->
            searchExpandedState.value = expanded
            if (expanded) {
                // Only expanding starts the toggle job, and collapsing just records the flag.
                // scrollListIdleGate is the value captured when this composable last ran.
                coroutineScope.launch {
                    RecordingTabScrollToTopAction(
                        scrollListIdleGate,
                        searchListState,
                        record,
                        listState,
                        historyListState,
                    ).invoke(this)
                }
            }
        },
    )
}

private fun onCreateFolderConfirm(
    context: Context,
    record: TabRecord,
    recordTabViewModel: RecordTabViewModel,
    userInfo: UserPrefs.User?,
    createFolderDialog: MutableState<Boolean>,
    createFolderName: MutableState<String>,
    name: String,
) {
    // The checks run in order: empty, longer than 20 characters, then a reserved default name. The
    // first failure shows a toast and leaves the dialog open with the typed name.
    when {
        name.isEmpty() -> ToastUtils.showShort(context, R.string.folder_name_empty)
        name.length > 20 -> ToastUtils.showShort(context, R.string.name_max_20_chars)
        isReservedDefaultFolderName(context, name) ->
            ToastUtils.showShort(context, R.string.folder_name_reserved)
        // Translation folders are created without any user check.
        record == TabRecord.History -> {
            recordTabViewModel.createTranslationFolder(name)
            createFolderDialog.value = false
            createFolderName.value = ""
        }
        else -> {
            // A missing user or id becomes 0, which the next check rejects.
            val userId = userInfo?.id?.toInt() ?: 0
            if (userId <= 0) {
                ToastUtils.showShort(context, R.string.common_invalid_user)
                // Returning here keeps the dialog open and the typed name intact.
                return
            }
            recordTabViewModel.createFolder(userId, name, 0L)
            // The dialog is closed and the name cleared only after the request is handed to the
            // view model.
            createFolderDialog.value = false
            createFolderName.value = ""
        }
    }
}

private fun onRenameFolderConfirm(
    context: Context,
    recordTabViewModel: RecordTabViewModel,
    userInfo: UserPrefs.User?,
    renameFolderName: MutableState<String>,
    renameDialogVisibleState: MutableState<Boolean>,
    renameFolderNewNameState: MutableState<String>,
    selectedFolderIdForRenameDelete: MutableState<Long?>,
    newName: String,
) {
    // This uses the same validation order as folder creation, so a rename cannot produce a name
    // that creation would refuse.
    when {
        newName.isEmpty() -> ToastUtils.showShort(context, R.string.folder_name_empty)
        newName.length > 20 -> ToastUtils.showShort(context, R.string.name_max_20_chars)
        isReservedDefaultFolderName(context, newName) ->
            ToastUtils.showShort(context, R.string.folder_name_reserved)
        // An unchanged name closes and resets the dialog without calling the view model.
        newName == renameFolderName.value -> {
            renameDialogVisibleState.value = false
            renameFolderNewNameState.value = ""
            renameFolderName.value = ""
            selectedFolderIdForRenameDelete.value = null
        }
        else -> {
            // A selected id means a translation folder, which is renamed by id. Without one, a
            // recording folder is renamed by its old name.
            val sid = selectedFolderIdForRenameDelete.value
            if (sid != null) {
                recordTabViewModel.updateTranslationFolder(sid, newName)
                renameDialogVisibleState.value = false
                renameFolderNewNameState.value = ""
                renameFolderName.value = ""
                selectedFolderIdForRenameDelete.value = null
            } else {
                val userId = userInfo?.id?.toInt() ?: 0
                if (userId <= 0) {
                    ToastUtils.showShort(context, R.string.common_invalid_user)
                    return
                }
                // Recording folders are identified by the old name, so renameFolderName must still
                // hold it at this call. It is cleared only afterwards.
                recordTabViewModel.updateFolder(userId, renameFolderName.value, newName)
                renameDialogVisibleState.value = false
                renameFolderNewNameState.value = ""
                // selectedFolderIdForRenameDelete is already null in this branch, so it is left
                // alone.
                renameFolderName.value = ""
            }
        }
    }
}

private fun onDeleteFolderConfirm(
    translationFolderEntryCountById: Map<Long, Int>,
    context: Context,
    recordTabViewModel: RecordTabViewModel,
    userInfo: UserPrefs.User?,
    folderCounts: Map<String, Int>,
    selectedFolderIdForRenameDelete: MutableState<Long?>,
    deleteFolderHintMessage: MutableState<String>,
    deleteFolderDialogVisibleState: MutableState<Boolean>,
    deleteFolderName: MutableState<String>,
) {
    // Only empty folders are deleted. A non-empty folder sets a hint message instead, and the
    // dialog closes either way.
    val selectedSid = selectedFolderIdForRenameDelete.value
    if (selectedSid != null) {
        // Translation folders are counted by id. A folder with no entry in the map counts as 0 and
        // is removed.
        val count = translationFolderEntryCountById[selectedSid] ?: 0
        if (count > 0) {
            deleteFolderHintMessage.value =
                folderNotEmptyCannotDeleteMessage(context, count)
        } else {
            recordTabViewModel.removeTranslationFolders(listOf(selectedSid))
        }
        // Closing the dialog and clearing the selection happen for both the hint and the delete
        // outcome.
        deleteFolderDialogVisibleState.value = false
        deleteFolderName.value = ""
        selectedFolderIdForRenameDelete.value = null
    } else {
        val userId = userInfo?.id?.toInt() ?: 0
        if (userId <= 0) {
            ToastUtils.showShort(context, R.string.common_invalid_user)
            // An invalid user keeps the dialog open and keeps deleteFolderName.
            return
        }
        // Recording folders are counted by name, so the name must match a key in folderCounts
        // exactly. An unknown name counts as 0.
        val count = folderCounts[deleteFolderName.value] ?: 0
        if (count > 0) {
            deleteFolderHintMessage.value =
                folderNotEmptyCannotDeleteMessage(context, count)
        } else {
            recordTabViewModel.removeFolder(userId, deleteFolderName.value)
        }
        deleteFolderDialogVisibleState.value = false
        deleteFolderName.value = ""
    }
}

private fun folderNotEmptyCannotDeleteMessage(
    context: Context,
    count: Int,
): String {
    val pattern = context.getString(R.string.file_folder_not_empty_cannot_delete)
    // A pattern without a %d placeholder is returned as it is. Otherwise the count is formatted
    // in, so a count of 3 puts "3" into the text.
    if (!pattern.contains("%d")) return pattern
    return context.getString(R.string.file_folder_not_empty_cannot_delete, count)
}

private fun logCloudFiles(list: List<AudioUploadRecordListDTO>) {
    // Each DTO is written as one line, tagged with its list index, at error level.
    list.forEachIndexed { index, item ->
        Timber.tag("RecordingTab").e(
            "Cloud[$index] id=${item.id}, uid=${item.uid}, filename=${item.filename}, " +
                "localPath=${item.localPath}, operationId=${item.operationId}, " +
                "summaryStatus=${item.summaryStatus}, transcribeStatus=${item.transcribeStatus}, " +
                "aiSummaryStatus=${item.aiSummaryStatus}, createdAt=${item.createdAt}, " +
                "userGroupCode=${item.userGroupCode}, hasTranscript=${item.hasTranscript}, " +
                "hasSummary=${item.hasSummary}, summaryLanguage=${item.summaryLanguage}",
        )
    }
}

// Entries without an operation id or a file name are dropped.
fun mapCloudItems(list: List<AudioUploadRecordListDTO>): List<CloudItem> =
    list.mapNotNull { item ->
        val opId = item.operationId?.trim().orEmpty()
        // The file name is trimmed, so a name of spaces alone counts as empty.
        val name = item.filename.trim()
        // A missing createdAt becomes an empty timestamp rather than causing the entry to be
        // dropped.
        val ts = item.createdAt?.trim().orEmpty()
        // The operation id is trimmed first, so an id of "  " is treated as missing.
        if (opId.isEmpty() || name.isEmpty()) {
            null
        } else {
            // Blank group code, group name and summary language become null. Of these, only the
            // language is trimmed. A duration of 0 or less becomes null.
            CloudItem(
                operationId = opId,
                fileName = name,
                createdAtIso = ts,
                userGroupCode = item.userGroupCode?.takeIf { it.isNotBlank() },
                groupName = item.groupName?.takeIf { it.isNotBlank() },
                summaryLanguage = item.summaryLanguage?.trim()?.takeIf { it.isNotBlank() },
                hasSummary = item.hasSummary,
                durationSec = item.duration?.takeIf { it > 0 },
            )
        }
    }

/*
 * Builds list rows for a Compose screen: a private tappable recording row, and a folder row with
 * an icon, a name and an item count. Both draw inside a bordered GlassCard whose height is
 * AppDimens.listRowContent. The folder row keeps one remembered boolean that drives both the
 * card's selected look and a GlassDialogScaffold. A long press sets it, a dismiss request clears
 * it, and folderRowDialog builds the dialog content from the same state holder.
 */

/**
 * A tap anywhere on the card goes to onClick through noRippleClick, so no ripple shows; this row
 * keeps no state of its own.
 */
@Composable
internal fun GetLocalRecordingListItem(
    onClick: () -> Unit,
) {
    GlassCard(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(AppDimens.listRowContent)
                .noRippleClick(onClick = { onClick() }),
    ) {
        // SpaceBetween puts the name at the start of the padded row and the time text at the end.
        Row(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .padding(horizontal = AppDimens.spaceMd),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.dev_recording_name),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
            )
            Text(
                text = "00-00 00:00",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }
}

/**
 * A tap calls onClick at once, but a long press never calls onLongPress itself; it only opens the
 * dialog, and onLongPress and onDelete are handed to folderRowDialog.
 */
@Composable
fun FolderRow(
    name: String,
    onClick: () -> Unit,
    count: Int = 0,
    onLongPress: () -> Unit = {},
    onDelete: () -> Unit = {},
    canEdit: Boolean = true,
    canDelete: Boolean = true,
) {
    val baseColor = primaryBlue
    // Remembered across recompositions so the dialog stays open; when both canEdit and canDelete
    // are false it can never turn true.
    val showDialog = remember { mutableStateOf(false) }
    // Only the exact name "Default" is replaced by the localized label, so "default" stays as
    // typed; the dialog shows this same display name.
    val displayName = if (name == "Default") stringResource(R.string.file_default) else name

    // isSelected follows the dialog flag, so the card looks selected exactly while its dialog is
    // open.
    GlassCard(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(AppDimens.listRowContent)
                .noRippleCombinedClick(
                    onClick = onClick,
                    // The action dialog only opens when at least one action is allowed
                    onLongClick = { if (canEdit || canDelete) showDialog.value = true },
                ),
        selected = showDialog.value,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(horizontal = AppDimens.spaceMd),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_folder),
                contentDescription = "Folder",
                modifier = Modifier.size(32.dp),
            )
            Spacer(modifier = Modifier.width(20.dp))
            Text(
                text = displayName,
                color = baseColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
            )
            // The weighted spacer takes all leftover width and pushes the count to the end edge; a
            // count of 0 still shows "0".
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = count.toString(),
                color = textBlack20,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }

    if (showDialog.value) {
        // Both labels are resolved here, inside the composable scope, and passed to
        // folderRowDialog as plain strings.
        val editLabel = stringResource(R.string.common_edit)
        val deleteLabel = stringResource(R.string.common_delete)
        // A dismiss request only clears the flag and runs no callback.
        GlassDialogScaffold(
            onDismissRequest = { showDialog.value = false },
        ) {
            // Gets showDialog itself rather than a close lambda, so it shares the state that
            // decides whether this dialog is drawn.
            folderRowDialog(
                displayName,
                canEdit,
                canDelete,
                editLabel,
                onLongPress,
                deleteLabel,
                onDelete,
                showDialog,
            )
        }
    }
}

/*
 * Reconciles a user's recordings with a server listing. Each cloud item's creation time is parsed
 * into epoch milliseconds, the item is upserted into the repository, and its summary language is
 * synced. Local rows whose operation id the server did not return are only logged, not uploaded. A
 * null from parseIsoMillis becomes the current time in syncNow.
 */

/**
 * Returns null for null, blank or unparseable input, so callers must supply their own fallback.
 */
private fun parseIsoMillis(iso: String?): Long? {
    if (iso.isNullOrBlank()) return null
    val s = iso.trim()

    // Plain epoch timestamps: 10 digits are seconds, anything else is taken as milliseconds.
    if (s.all { it.isDigit() }) {
        // A digit string too long for a Long throws here and yields null. For example,
        // "1700000000" becomes 1700000000000.
        return try {
            val n = s.toLong()
            if (s.length == 10) n * 1000 else n
        } catch (ex: NumberFormatException) {
            Timber.tag("RecordingTab").e(ex, "%s", "解析数字时间戳失败: iso=$iso")
            null
        }
    }
    // A string with a sign or any non-digit goes this way. Offset-aware ISO text is tried first;
    // text without an offset is read as UTC wall time.
    return try {
        // 1) 明确带时区/offset 的 ISO-8601
        runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
            .getOrElse {
                // 2) 本地时间（默认按UTC解释）
                LocalDateTime.parse(s)
                    .atZone(ZoneId.of("UTC"))
                    .toInstant().toEpochMilli()
            }
    } catch (e: Throwable) {
        // 3) 都失败
        Timber.tag("RecordingTab").e(e, "%s", "解析时间失败: iso=$iso")
        null
    }
}

/**
 * Per item, upserts and summary-language syncs are awaited in server list order.
 */
suspend fun syncNow(
    uid: Int,
    repo: RecordingRepository,
    cloud: List<CloudItem>
) {
    // 1) Collect operationIds returned by server for this user.
    val serverOpIds = cloud.map { it.operationId }.toSet()

    // This snapshot is taken before any upsert, so the local-only check reflects the rows that
    // existed before this sync.
    val local = repo.listAll(uid)

    // 2) Upsert every cloud item locally and sync its summary language.
    for (item in cloud) {
        val createdAt = parseIsoMillis(item.createdAtIso)
        if (createdAt == null) {
            Timber.tag("RecordingTab")
                .e("⚠️ 时间解析失败: fileName=${item.fileName}, createdAt=${item.createdAtIso}")
        } else {
            val formatted = DateTimeFormatter.formatDateTime(createdAt, "yyyy-MM-dd HH:mm:ss")
            Timber.tag("RecordingTab")
                .d("✅ 时间解析成功: fileName=${item.fileName}, createdAt=${item.createdAtIso} -> $formatted")
        }
        // Fall back to the current time when the server time cannot be parsed.
        val createdAtMillis = createdAt ?: System.currentTimeMillis()
        Timber.tag("RecordingTab")
            .d("📄 [syncNow] 同步文件: fileName=${item.fileName}, userGroupCode=${item.userGroupCode}, groupName=${item.groupName}")
        // Only positive durations are stored, converted to milliseconds.
        val durationMs = item.durationSec?.takeIf { it > 0 }?.let { it * 1000L }
        // Every item is stored under the fixed "Default" value. A durationSec of 90 gives
        // durationMs 90000, while 0 or a negative value gives null.
        repo.upsertFromCloud(
            uid,
            item.operationId,
            item.fileName,
            createdAtMillis,
            "Default",
            item.userGroupCode,
            item.groupName,
            preferLocalFolderForExisting = false,
            durationMs = durationMs
        )
        syncSummaryLanguageFromCloud(
            repo,
            uid,
            item.operationId,
            item.summaryLanguage.orEmpty(),
            item.hasSummary
        )
    }

    // 3) Local-only items are those not present on server.
    val localOnly = local.filterNot { entity ->
        val opId = entity.operationId
        // Rows with a null operationId never match, so they always count as local-only.
        opId != null && serverOpIds.contains(opId)
    }

    // Nothing is deleted or uploaded here; local-only rows are just reported as warnings.
    if (localOnly.isNotEmpty()) {
        Timber.tag("RecordingTab").w("LocalOnly.size=${localOnly.size} (consider upload)")
        localOnly.forEachIndexed { index, entity ->
            Timber.tag("RecordingTab")
                .w("LocalOnly[$index] id=${entity.id}, name=${entity.fileName}, path=${entity.filePath}")
        }
    }
}

/**
 * Body of the recordings tab below the Scaffold: the Recording / Translation segment, the search
 * bar (with content-search tabs and hits while a query is typed), and otherwise the folder list of
 * the selected sub tab with its create, rename and delete dialogs.
 */
@Composable
private fun content(
    modifier: Modifier,
    context: Context,
    tab: TabRecord,
    viewModel: RecordTabViewModel,
    user: UserPrefs.User?,
    translationFolders: List<TranslationFolderDto>,
    translationHistoryCountByFolderId: Map<Long, Int>,
    folderCounts: Map<String, Int>,
    focusManager: FocusManager,
    folders: List<FolderEntity>,
    folderLoading: Boolean,
    uid: Int,
    folderLatestCreatedAt: Map<String, Long>,
    remoteSearchType: String,
    hasActiveSearchQuery: Boolean,
    isSearchExpanded: MutableState<Boolean>,
    mainGlassSegmentLabels: List<Int>,
    searchQueryState: MutableState<String>,
    remoteHits: List<UserContentSearchHitItemResp>?,
    searchBarLoading: Boolean,
    scope: CoroutineScope,
    repository: RecordingRepository,
    navController: NavHostController,
    vmState: State<RecordTabUiState>,
    recListState: LazyListState,
    localListState: LazyListState,
    translationFolderLoading: Boolean,
    translationLocalListState: LazyListState,
    translationFolderSortedTree: List<TranslationFolderDto>,
    translationFolderUiDefaultServerId: Long?,
    translationHistoryNullFolderCount: Int,
    translationDefaultFolderServerIdState: State<Long?>,
    draggingFolderId: MutableState<String?>,
    draggingFolderName: MutableState<String>,
    renameInput: MutableState<String>,
    isSearchTypeSelectorExpanded: MutableState<Boolean>,
    listContainerBounds: MutableState<Rect?>,
    createFolderParentId: MutableState<String>,
    showCreateFolderDialog: MutableState<Boolean>,
    isEditMode: MutableState<Boolean>,
    historyGlassSearchTypes: List<Pair<String, Int>>,
    remoteSearchError: String?,
    newFolderName: MutableState<String>,
    renamingFolderId: MutableState<String?>,
    top: PaddingValues,
) {
    val renameDialogVisible = remember { mutableStateOf(false) }
    val renameFolderName = remember { mutableStateOf("") }
    val selectedFolderIdForRenameDelete = remember { mutableStateOf<Long?>(null) }
    val deleteFolderDialogVisible = remember { mutableStateOf(false) }
    val deleteFolderName = remember { mutableStateOf("") }
    val deleteFolderHintMessage = remember { mutableStateOf("") }
    val importFolderName = remember { mutableStateOf("Default") }
    val snackbar = remember { SnackbarHostState() }
    val pickLocalAudioLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch { importPickedLocalAudio(user, snackbar, context, uri, repository, importFolderName, viewModel) }
        }
    }
    val selectedTabIndex = if (tab == TabRecord.Recording) 0 else 1

    Column(
        modifier = modifier
            .padding(top)
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures { focusManager.clearFocus() } },
    ) {
        TabRow(
            selectedTabIndex = selectedTabIndex,
            containerColor = Color.Transparent,
            modifier = Modifier.padding(horizontal = pageContentHorizontalPadding),
        ) {
            mainGlassSegmentLabels.forEachIndexed { index, labelRes ->
                Tab(
                    selected = index == selectedTabIndex,
                    onClick = { selectSubTab(viewModel, if (index == 0) TabRecord.Recording else TabRecord.History) },
                    text = { Text(stringResource(labelRes)) },
                )
            }
        }
        SearchBarSection(
            record = tab,
            context = context,
            coroutineScope = scope,
            scrollListIdleGate = hasActiveSearchQuery,
            listState = localListState,
            historyListState = translationLocalListState,
            searchListState = recListState,
            searchKeywordState = searchQueryState,
            searchExpandedState = isSearchExpanded,
        )
        if (hasActiveSearchQuery) {
            ContentSearchTypeTabRow(
                tabs = historyGlassSearchTypes,
                selectedType = remoteSearchType,
                onSelect = { viewModel.onSearchTypeChanged(it) },
            )
            if (!remoteSearchError.isNullOrBlank()) {
                Text(
                    text = remoteSearchError,
                    modifier = Modifier.padding(horizontal = pageContentHorizontalPadding),
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
            ContentSearchHitsList(
                hits = remoteHits ?: emptyList(),
                loading = searchBarLoading,
                titleOnlyBody = false,
                onHitClick = { hit, match ->
                    onSearchHitClick(tab, scope, context, navController, uid, repository, vmState, hit, match)
                },
                modifier = Modifier.weight(1f),
                listState = recListState,
            )
            return@Column
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = pageContentHorizontalPadding),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (tab == TabRecord.Recording) PickAudioButton(pickLocalAudioLauncher)
        }
        when (tab) {
            TabRecord.Recording -> {
                if (folderLoading && folders.isEmpty()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    val sorted = folders
                        .filter { !it.isMarkedDeleted }
                        .sortedWith(compareBy<FolderEntity> { !it.name.equals("Default", ignoreCase = true) }
                            .thenByDescending { folderLatestCreatedAt[it.name] ?: it.serverCreatedAt ?: 0L })
                    AppLazyColumn(
                        modifier = Modifier.weight(1f),
                        state = localListState,
                        contentPadding = PaddingValues(horizontal = pageContentHorizontalPadding),
                        verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap),
                    ) {
                        item(key = "new_folder") {
                            GetLocalRecordingListItem { showCreateFolderDialog.value = true }
                        }
                        items(count = sorted.size, key = { sorted[it].name }) { index ->
                            val folder = sorted[index]
                            val isDefault = folder.name.equals("Default", ignoreCase = true)
                            FolderRow(
                                name = if (isDefault) stringResource(R.string.file_default) else folder.name,
                                onClick = OpenFolderAction(navController, folder),
                                count = folderCounts[folder.name] ?: 0,
                                onLongPress = {
                                    selectedFolderIdForRenameDelete.value = null
                                    renameFolderName.value = folder.name
                                    renameInput.value = folder.name
                                    renameDialogVisible.value = true
                                },
                                onDelete = {
                                    selectedFolderIdForRenameDelete.value = null
                                    deleteFolderName.value = folder.name
                                    deleteFolderDialogVisible.value = true
                                },
                                canEdit = !isDefault,
                                canDelete = !isDefault,
                            )
                        }
                    }
                }
            }
            TabRecord.History -> {
                if (translationFolderLoading && translationFolderSortedTree.isEmpty()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    AppLazyColumn(
                        modifier = Modifier.weight(1f),
                        state = translationLocalListState,
                        contentPadding = PaddingValues(horizontal = pageContentHorizontalPadding),
                        verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap),
                    ) {
                        item(key = "new_translation_folder") {
                            GetLocalRecordingListItem { showCreateFolderDialog.value = true }
                        }
                        items(count = translationFolderSortedTree.size, key = { translationFolderSortedTree[it].id }) { index ->
                            val item = translationFolderSortedTree[index]
                            val isDefault = item.id == translationFolderUiDefaultServerId
                            // Histories without a folder are counted on the Default folder.
                            val count = (translationHistoryCountByFolderId[item.id] ?: 0) +
                                if (isDefault) translationHistoryNullFolderCount else 0
                            FolderRow(
                                name = if (isDefault) stringResource(R.string.file_default) else item.folderName,
                                onClick = RecordingFolderOpenAction(navController, item),
                                count = count,
                                onLongPress = {
                                    selectedFolderIdForRenameDelete.value = item.id
                                    renameFolderName.value = item.folderName
                                    renameInput.value = item.folderName
                                    renameDialogVisible.value = true
                                },
                                onDelete = {
                                    selectedFolderIdForRenameDelete.value = item.id
                                    deleteFolderName.value = item.folderName
                                    deleteFolderDialogVisible.value = true
                                },
                                canEdit = !isDefault,
                                canDelete = !isDefault,
                            )
                        }
                    }
                }
            }
        }
    }
    SnackbarHost(snackbar)

    EditNameDialog(
        visible = showCreateFolderDialog.value,
        title = stringResource(R.string.file_new_folder),
        initialText = newFolderName.value,
        maxLength = 20,
        onDismiss = { showCreateFolderDialog.value = false },
        onSubmit = { name ->
            newFolderName.value = name
            onCreateFolderConfirm(context, tab, viewModel, user, showCreateFolderDialog, newFolderName, name.trim())
        },
    )
    EditNameDialog(
        visible = renameDialogVisible.value,
        title = stringResource(R.string.common_enter_name),
        initialText = renameInput.value,
        maxLength = 20,
        onDismiss = {
            renameDialogVisible.value = false
            selectedFolderIdForRenameDelete.value = null
        },
        onSubmit = { name ->
            onRenameFolderConfirm(
                context, viewModel, user, renameFolderName, renameDialogVisible, renameInput,
                selectedFolderIdForRenameDelete, name.trim(),
            )
        },
    )
    ConfirmDialog(
        visible = deleteFolderDialogVisible.value,
        message = stringResource(R.string.folder_delete_confirm, deleteFolderName.value),
        confirmText = stringResource(R.string.common_delete),
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = {
            deleteFolderDialogVisible.value = false
            selectedFolderIdForRenameDelete.value = null
        },
        onConfirm = {
            onDeleteFolderConfirm(
                translationHistoryCountByFolderId, context, viewModel, user, folderCounts,
                selectedFolderIdForRenameDelete, deleteFolderHintMessage, deleteFolderDialogVisible,
                deleteFolderName,
            )
        },
    )
    AppDialog(
        visible = deleteFolderHintMessage.value.isNotBlank(),
        onDismiss = { deleteFolderHintMessage.value = "" },
        message = deleteFolderHintMessage.value,
        confirmText = stringResource(R.string.common_confirm),
        onConfirm = { deleteFolderHintMessage.value = "" },
    )
}

/** Body of a folder row's action dialog: the folder name and its edit and delete actions. */
@Composable
private fun ColumnScope.folderRowDialog(
    title: String,
    canEdit: Boolean,
    canDelete: Boolean,
    editLabel: String,
    onEdit: () -> Unit,
    deleteLabel: String,
    onDelete: () -> Unit,
    showDialog: MutableState<Boolean>,
) {
    Text(text = title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Spacer(modifier = Modifier.height(AppDimens.componentGap))
    if (canEdit) {
        TextButton(onClick = {
            showDialog.value = false
            onEdit()
        }) { Text(editLabel) }
    }
    if (canDelete) {
        TextButton(onClick = {
            showDialog.value = false
            onDelete()
        }) { Text(deleteLabel) }
    }
}

// State writers of the folder rename/delete dialogs, used by the folder row actions.
internal fun setEditingTranslationFolderId(state: MutableState<Long?>, value: Long?) { state.value = value }

internal fun setEditingFolderOldName(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setEditingFolderName(state: MutableState<String>, value: String) { state.value = value }

internal fun setShowEditDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setDeletingTranslationFolderId(state: MutableState<Long?>, value: Long?) { state.value = value }

internal fun setDeletingFolderName(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setShowDeleteDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
