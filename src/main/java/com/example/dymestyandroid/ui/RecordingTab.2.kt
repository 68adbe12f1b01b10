/*
 * Builds the recording tab, which shows either the recording list or the translation history list,
 * and keeps a RecordTabViewModel loaded for the current user. The composable reads the view
 * model's uiState, the login flag and the current user. A set of keyed effects turns changes in
 * sub tab, search text, search type, user or back stack entry into view model calls. It checks
 * whether the user is still logged in and moves to the login screen when both the login state and
 * the token are absent. The folder lists are sorted and all state is handed to content inside a
 * transparent Scaffold.
 */
package com.example.dymestyandroid.ui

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
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.api.TranslationFolderDto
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
        FolderCatalogEvents.refresh.collect {
            viewModel.refreshFolders(uid)
        }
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
                    reload(user, viewModel)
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
                    reload(user, viewModel)
                } catch (e: Exception) {
                    Timber.tag("RecordingTab").e(e, "%s", "❌ LaunchedEffect失败")
                }
            }
        } else {
            Timber.tag("RecordingTab").w("⚠️ Token存在但用户数据仍未加载，可能数据已损坏")
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // The effect is keyed only on the lifecycle owner. ownerEffect therefore keeps the tab and
        // user it was given when the effect started, until the owner changes.
        ownerEffect(tab, user, viewModel, lifecycleOwner)
    }

    DisposableEffect(context) {
        contextEffect(context, user, viewModel)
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
