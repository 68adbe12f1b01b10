/*
 * Renders the message list page, driven by a MessageViewModel whose uiState flow supplies the
 * items, loading flags, unread count and error shown here. On every ON_RESUME the page loads the
 * local cache once, reloads the first page and refreshes the unread count. Scrolling near the end,
 * or a loaded list too short to fill the screen, triggers loadMore. A long press enters a
 * multi-select edit mode kept in local state, and after confirmation the selected ids are deleted
 * through the view model. Tapping a message outside edit mode marks it read and, when its
 * extraJson yields a URL with a recognised openIn value, opens that link; the private helpers at
 * the end format dates and parse extraJson.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.theme.primaryBlue
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavHostController
import com.example.dymestyandroid.PushTokenRegistration
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.api.UserExtraJson
import com.example.dymestyandroid.api.UserMessageDTO
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.BadgeType
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.CountBadge
import com.example.dymestyandroid.ui.components.common.EditModeActionButton
import com.example.dymestyandroid.ui.components.common.EditModeSelectedDeleteBar
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.GlassCircleIconButton
import com.example.dymestyandroid.ui.components.common.LocalLayerBackdrop
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.SimpleDialog
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.layout.MessageItemLayout
import com.example.dymestyandroid.ui.components.state.EmptyState
import com.example.dymestyandroid.ui.components.state.FullScreenLoading
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.MessageViewModel
import com.example.dymestyandroid.utils.UserDataUtils
import com.google.gson.Gson
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * One shared Gson instance is reused by every parseMessageExtraJson call, for both the direct pass
 * and the unescaped pass.
 */
private val messageExtraJsonGson = Gson()

/**
 * Navigation entry point that passes the controller on to MessageScreenContent.
 */
@Composable
fun MessageScreen(navController: NavHostController) {
    MessageScreenContent(navController = navController)
}
@Composable
fun MessageScreenContent(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so enter_page is logged once when the screen enters composition and
    // leave_page once when it leaves, not on every recomposition.
    DisposableEffect(Unit) {
        ModuleAnalytics.logMessage(context, "enter_page")
        onDispose { ModuleAnalytics.logMessage(context, "leave_page") }
    }

    val (user, _) = UserDataUtils.rememberUser(context)
    // A missing user maps to uid 0, which every uid > 0 check below treats as signed out. Keying
    // remember on user recomputes the uid when the user changes.
    val uid = remember(user) { user?.id ?: 0L }
    // Re-runs whenever uid changes, so push-token registration is attempted each time a signed-in
    // uid appears.
    LaunchedEffect(uid) {
        if (uid > 0) {
            PushTokenRegistration.ensureRegistered(context)
        }
    }

    // remember keeps the view model only across recompositions; a new one is created whenever this
    // composable re-enters composition.
    val model = remember { MessageViewModel() }
    // Each new uiState recomposes the page, and the vals below are snapshots of that single state.
    val uiState by model.uiState.collectAsState()
    val loading = uiState.loading
    val loadingMore = uiState.loadingMore
    val items = uiState.items
    val refreshing = uiState.isRefreshing
    val unreadCount = uiState.unreadCount
    val hasLoadedOnce = uiState.hasLoadedOnce
    val error = uiState.error

    /**
     * LazyColumn 状态由页面持有。
     */
    val listState = rememberLazyListState()

    /**
     * LifecycleOwner 用于处理 ON_RESUME 刷新逻辑。
     */
    val owner = LocalLifecycleOwner.current

    /**
     * 多选编辑状态
     */
    val editMode = remember { mutableStateOf(false) }
    // Selection is an immutable Set that is replaced on each change, and assigning the new set is
    // what triggers recomposition.
    val selectedIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Holds a string resource id for SimpleDialog. A non-null value shows the dialog, and
    // dismissing it resets the value to null. The value is set when opening a message link throws.
    val deleteErrorRes = remember { mutableStateOf<Int?>(null) }

    // Clearing the selection together with the flag keeps an old selection from reappearing the
    // next time edit mode is entered.
    fun exitEditMode() {
        editMode.value = false
        selectedIds.value = emptySet()
    }

    // Seeds the selection with the long-pressed item, so the delete bar shows a count of 1 at
    // once.
    fun enterEditMode(id: Long) {
        editMode.value = true
        selectedIds.value = setOf(id)
    }

    // Example: with {3, 7}, tapping 7 gives {3} and tapping 9 gives {3, 7, 9}. Emptying the set
    // leaves edit mode on.
    fun toggleSelected(id: Long) {
        selectedIds.value = if (selectedIds.value.contains(id)) {
            selectedIds.value - id
        } else {
            selectedIds.value + id
        }
    }

    // Local cache is loaded once, on the first resume with a valid uid
    val localLoaded = remember { mutableStateOf(false) }

    /**
     * 进入页面/返回页面时（ON_RESUME）刷新消息列表，仅重新拉第 1 页。
     * 使用 DisposableEffect 绑定 lifecycle 事件。
     */
    DisposableEffect(owner, uid) {
        // All events other than ON_RESUME are ignored. The effect is keyed on owner and uid, so a
        // uid change replaces this observer. An observer added to an owner that is already resumed
        // is brought up to its current state, so it also receives ON_RESUME at once.
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            // localLoaded is remembered outside this effect, so the local cache is loaded only for
            // the first valid uid seen, and not again on later resumes or uid changes.
            if (uid > 0 && !localLoaded.value) {
                model.loadLocalMessages(context, uid)
                localLoaded.value = true
            }
            val currentState = model.uiState.value
            // Reads model.uiState.value instead of the uiState captured when the effect ran,
            // because the observer outlives recompositions. It skips the page-1 reset while a load
            // or refresh is running, but the unread count is fetched regardless.
            if (!currentState.isLoading && !currentState.isRefreshing) {
                Timber.tag("MessageScreen").d("ON_RESUME reset loadPage")
                model.loadPage(context, uid, reset = true)
            }
            model.loadUnreadCount(uid)
        }
        // onDispose removes the observer, so observers do not pile up as owner or uid change.
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // Paging trigger: already near bottom -> load more
    LaunchedEffect(listState, uid) {
        // Pairs the index of the last visible row with a loading flag (0 while loading, 1 when
        // idle). distinctUntilChanged then passes on only changes to that pair, so uiState updates
        // that change neither do not re-run the check.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .combine(model.uiState) { idx, state -> idx to (if (state.loading) 0 else 1) }
            .distinctUntilChanged()
            .collect { (lastIndex, idle) ->

                if (idle == 0) return@collect

                val state = model.uiState.value
                // Loads more once the last visible index reaches the third-from-last item. With 20
                // items, an index of 17 or higher triggers it. A null index means nothing is laid
                // out yet.
                if (!state.lastPage && !state.loading && lastIndex != null && lastIndex >= state.items.size - 3) {
                    model.loadMore(context, uid)
                }
            }
    }
    // ✅ Auto-load more when list contents smaller than screen (prevents no scrolling)
    LaunchedEffect(uiState.isLoading, items.size, uiState.lastPage, hasLoadedOnce, uid) {
        // Runs only after the first load has finished, while idle, with pages left and at least
        // one item. Keying on items.size makes each appended page re-check.
        if (!hasLoadedOnce || uiState.isLoading || uiState.lastPage) return@LaunchedEffect
        if (items.isEmpty()) return@LaunchedEffect
        // The short delay lets the list lay out the new items before canScrollForward is read.
        // While the content still fits on screen, another page is requested, and this repeats
        // until the list can scroll or lastPage is set.
        delay(50)
        if (!listState.canScrollForward) {
            Timber.tag("MessageScreen").d("auto loadMore: content does not fill screen, nextPage=${uiState.nextPage}")
            model.loadMore(context, uid)
        }
    }

    // The title is blanked in edit mode, and back leaves edit mode first instead of popping the
    // screen.
    PageScaffold(
        title = if (!editMode.value) stringResource(R.string.home_message) else "",
        onBack = {
            if (editMode.value) {
                exitEditMode()
            } else {
                navController.popBackStack()
            }
        },
        actions = {
            if (editMode.value) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(AppDimens.buttonGap)) {
                    // Toggles between clearing a non-empty selection and selecting every loaded
                    // item. Items not yet paged in are not selected.
                    EditModeActionButton(
                        text = if (selectedIds.value.isNotEmpty()) stringResource(R.string.common_cancel) else stringResource(R.string.common_all),
                        backgroundColor = Color.White,
                        contentColor = textPrimary,
                        onClick = {
                            if (selectedIds.value.isNotEmpty()) {
                                selectedIds.value = emptySet()
                            } else {
                                selectedIds.value = items.map { it.id }.toSet()
                            }
                        }
                    )
                    GlassCapsule(
                        modifier = with(UiUtil) {
                            Modifier.widthIn(min = 56.dp, max = 100.dp).noRippleClick(debounceMillis = 0L, onClick = {
                                exitEditMode()
                            })
                        },
                        height = 36.dp
                    ) {
                        Text(
                            text = stringResource(R.string.common_cancel),
                            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                            color = textPrimary,
                            modifier = androidx.compose.ui.Modifier.padding(horizontal = 8.dp, vertical = 8.dp)
                        )
                    }
                }
            } else {
                Row(
                    modifier = Modifier.offset(x = (-2).dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    GlassCircleIconButton(
                        iconResId = R.drawable.ic_clear,
                        size = 40.dp,
                        iconTint = textPrimary,
                        onClick = { model.markAllRead(context, uid) }
                    )
                    // The badge appears only for a positive unread count, which is narrowed to Int
                    // for CountBadge.
                    if (unreadCount > 0) {
                        CountBadge(count = unreadCount.toInt(), type = BadgeType.ERROR)
                    }
                }
            }
        },
        containerColor = androidx.compose.ui.graphics.Color.Transparent
    ) { innerPadding ->
        // 只消费 innerPadding 的顶部 padding
        // 编辑模式下底部预留编辑栏空间，避免列表被编辑栏遮挡
        val layerBackdrop = rememberLayerBackdrop()
        // The bottom inset goes into the list's content padding rather than onto the container, so
        // rows can scroll behind the navigation bar while the last row still ends above it.
        // Example: with a 48.dp bar in edit mode, the bottom padding is 24 + 48 + 72 = 144.dp.
        val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        val editBarBottomInset = if (editMode.value) 72.dp else 0.dp

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = innerPadding.calculateTopPadding()),
        ) {
            // Pull to refresh is ignored in edit mode. The box is recorded as the layer backdrop
            // that the delete bar receives further down.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    if (!editMode.value) {
                        Timber.tag("MessageScreen").d("🔄 PullToRefresh triggered")
                        model.refresh(context, uid)
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .layerBackdrop(layerBackdrop),
            ) {
                // Branches are checked in order: the spinner only before the first load completes
                // with no data, the error view only when nothing is loaded and no request is
                // running, the empty view after a finished load with no items, and otherwise the
                // list, even while it refreshes. Example: a failed refresh with items on screen
                // keeps the list and shows no error.
                when {
                    // ✅ 优先显示列表（如果有数据），即使正在刷新
                    items.isEmpty() && (loading || refreshing) && !hasLoadedOnce -> {
                        // 只有首次加载且没数据时显示加载指示器
                        Timber.tag("MessageScreen").d("⏳ UI: Showing loading state (first load)")
                        FullScreenLoading()
                    }
                    error != null && items.isEmpty() && !loading && !refreshing -> {
                        Timber.tag("MessageScreen").d("❌ UI: Showing error state: $error")
                        // Retry reloads page 1 directly, without the isLoading and isRefreshing
                        // check used on resume.
                        EmptyState(
                            title = stringResource(R.string.common_request_failed),
                            subtitle = error,
                            actionText = context.getString(R.string.download_retry),
                            onAction = { 
                                Timber.tag("MessageScreen").d("🔄 Retry button clicked")
                                model.loadPage(context, uid, reset = true)
                            }
                        )
                    }
                    // ✅ 空数据显示（只在明确无数据且加载完成后显示）
                    items.isEmpty() && !loading && !refreshing && hasLoadedOnce -> {
                        Timber.tag("MessageScreen").d("📭 UI: Showing empty state")
                        EmptyMessageView()
                    }
                    else -> {
                        Timber.tag("MessageScreen").d("📋 UI: Showing list with ${items.size} items")
                        AppLazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(
                                start = pageContentHorizontalPadding,
                                top = pageContentTopSpacing,
                                end = pageContentHorizontalPadding,
                                // 列表底部额外预留导航栏高度 + 编辑栏高度
                                bottom = 24.dp + navBarBottom + editBarBottomInset
                            ),
                            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(AppDimens.componentGap)
                        ) {
                            // Keys combine id and position, so a duplicate id across pages does
                            // not collide. A row's key does change when items above it are
                            // inserted or removed.
                            itemsIndexed(
                                items = items,
                                key = { index, item -> item.id.toString() + "_" + index }
                            ) { _, item ->
                                MessageItem(
                                    dto = item,
                                    editMode = editMode.value,
                                    isSelected = selectedIds.value.contains(item.id),
                                    onClick = {
                                        if (editMode.value) {
                                            toggleSelected(item.id)
                                        } else {
                                            // markRead runs in the screen's coroutine scope, so
                                            // the link opens without waiting for it. That scope is
                                            // cancelled when the screen leaves composition.
                                            scope.launch {
                                                model.markRead(context, uid, item.id)
                                            }
                                            // A link opens only when extraJson yields a URL and a
                                            // recognised openIn. Any exception from openUrl is
                                            // turned into the request-failed dialog.
                                            val extra = parseMessageExtraJson(item.extraJson)
                                            if (extra != null) {
                                                runCatching { UiUtil.openUrl(context, navController, extra.url, extra.openIn) }
                                                    .onFailure { deleteErrorRes.value = R.string.common_request_failed }
                                            }
                                        }
                                    },
                                    onLongClick = {
                                        if (!editMode.value) {
                                            // Long press does nothing while already in edit mode;
                                            // selection there is by tap.
                                            enterEditMode(item.id)
                                        }
                                    }
                                )
                            }
                            // The trailing spinner row has a fixed key, so it keeps its identity
                            // as pages arrive.
                            if (loadingMore) {
                                item(key = "loading_more") {
                                    LoadingMoreItem()
                                }
                            }
                        }
                    }
                }
            }
            if (editMode.value) {
                // Provides the list's layer backdrop to the delete bar, which is drawn over the
                // list at the bottom, above the navigation bar.
                CompositionLocalProvider(LocalLayerBackdrop provides layerBackdrop) {
                    EditModeSelectedDeleteBar(
                        selectedCount = selectedIds.value.size,
                        onDeleteClick = { showDeleteDialog.value = true },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .navigationBarsPadding()
                            .padding(bottom = 14.dp)
                    )
                }
            }
        }
    }

    // On confirm, the selection is captured before exitEditMode clears it. Deletion is requested
    // only for a non-empty set, but edit mode is left in either case.
    ConfirmDialog(
        visible = showDeleteDialog.value,
        message = stringResource(R.string.message_delete_confirm),
        confirmText = stringResource(R.string.common_confirm),
        dismissText = stringResource(R.string.common_cancel),
        onConfirm = {
            showDeleteDialog.value = false
            val idsToDelete = selectedIds.value
            val anySelected = idsToDelete.isNotEmpty()

            if (anySelected) {
                model.deleteMessages(context, uid, idsToDelete)
            }
            exitEditMode()
        },
        onDismiss = { showDeleteDialog.value = false },
    )

    deleteErrorRes.value?.let { resId ->
        SimpleDialog(
            visible = true,
            message = stringResource(resId),
            confirmText = stringResource(R.string.common_confirm),
            onDismiss = { deleteErrorRes.value = null }
        )
    }
}

/**
 * Taps and long presses are routed through noRippleCombinedClick on the modifier, while AppCard
 * gets no onClick of its own. The selected background and the check icon depend on editMode, so a
 * selection never shows outside edit mode.
 */
@Composable
private fun MessageItem(
    dto: UserMessageDTO,
    editMode: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // A blank title falls back to the literal "Notification", and the inverted isRead flag drives
    // the unread marker.
    val title = dto.title.ifBlank { "Notification" }
    val time = formatTimeShort(dto.createdAt)

    AppCard(
        modifier = with(UiUtil) {
            Modifier
                .fillMaxWidth()
                .noRippleCombinedClick(
                    onClick = onClick,
                    onLongClick = onLongClick
                )
        },
        onClick = null,
        containerColor = if (editMode && isSelected) selectedBackground else cardBackground
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            MessageItemLayout(
                title = title,
                content = dto.body,
                time = time,
                modifier = Modifier.weight(1f),
                showBadge = !dto.isRead
            )
            if (editMode) {
                // The check icon and its trailing padding appear only in edit mode, and the
                // contentDescription follows the selection.
                Image(
                    painter = painterResource(if (isSelected) R.drawable.ic_check_on_button else R.drawable.ic_check_off),
                    contentDescription = if (isSelected) "selected" else "unselected",
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .size(22.dp)
                )
            }
        }
    }
}

/** Footer row of the message list while the next page loads. */
@Composable
private fun LoadingMoreItem() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = primaryBlue)
    }
}

@Composable
private fun EmptyMessageView() {
    EmptyState(title = stringResource(R.string.app_no_messages))
}

private fun nowIso(): String = OffsetDateTime.now().toString()

/**
 * Returns only the local calendar date. A string with an offset is parsed directly; one without an
 * offset is retried with Z appended, read as UTC, and shifted to the device zone. Example: 23:30
 * with no offset, viewed in a UTC+8 zone, shows the following day's date.
 */
private fun formatTimeShort(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        val dt = try { OffsetDateTime.parse(iso) } catch (_: DateTimeParseException) { OffsetDateTime.parse(iso + "Z") }
        dt.atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
    } catch (_: Exception) {
        // If both parses fail, the first ten characters are kept when they have dashes at
        // positions 4 and 7 (the yyyy-MM-dd shape). Otherwise the raw string is shown unchanged.
        val s = iso.take(10)
        if (s.length == 10 && s[4] == '-' && s[7] == '-') s else iso
    }
}

/**
 * Returns null unless it finds a non-blank url and an openIn of in_app_browser or system_browser.
 * openIn is trimmed and lowercased, so " System_Browser " is accepted.
 */
private fun parseMessageExtraJson(raw: String?): UserExtraJson? {
    val text = raw?.trim().orEmpty()
    if (text.isBlank() || text == "{}") {
        Timber.tag("MessageScreen").d("extraJson empty or {}")
        return null
    }
    // 兼容两种存储：直接 JSON 对象，或被转义成 JSON 字符串的对象
    val parsedDirect = runCatching { messageExtraJsonGson.fromJson(text, UserExtraJson::class.java) }
        .onFailure { Timber.tag("MessageScreen").w(it, "%s", "parse extraJson direct failed raw=$text") }
        .getOrNull()
    // The direct parse is kept only if it has a url. Otherwise the text is read as a JSON string
    // literal and its contents are parsed again, which covers an object stored as an escaped
    // string. The return null inside the elvis exits the whole function when that string is
    // missing, blank or {}.
    val resolved = parsedDirect?.takeIf { !it.url.isNullOrBlank() } ?: run {
        val unescaped = runCatching { messageExtraJsonGson.fromJson(text, String::class.java) }
            .onFailure { Timber.tag("MessageScreen").w(it, "%s", "parse extraJson unescape failed raw=$text") }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotBlank() && it != "{}" }
            ?: return null
        runCatching { messageExtraJsonGson.fromJson(unescaped, UserExtraJson::class.java) }
            .onFailure { Timber.tag("MessageScreen").w(it, "%s", "parse extraJson after unescape failed raw=$unescaped") }
            .getOrNull()
    }
    // Because let is inline, the return inside it exits parseMessageExtraJson itself, not just the
    // lambda. The rebuilt object carries the trimmed url and the normalised openIn.
    val validated = resolved?.let { parsed ->
            val safeUrl = parsed.url?.trim().orEmpty()
            if (safeUrl.isBlank()) {
                Timber.tag("MessageScreen").w("extraJson url blank, raw=$text")
                return null
            }
            val rawOpenIn = parsed.openIn?.trim()?.lowercase().orEmpty()
            if (rawOpenIn == "in_app_browser" || rawOpenIn == "system_browser") {
                UserExtraJson(safeUrl, rawOpenIn)
            } else {
                Timber.tag("MessageScreen").w("extraJson openIn invalid=$rawOpenIn raw=$text")
                null
            }
        }
    return validated
}
