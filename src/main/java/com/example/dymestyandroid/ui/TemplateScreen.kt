/*
 * Shows a picker of templates in three groups (the user's own, general and official), lets the
 * user select one and hands its id back to the previous back stack entry. TemplateScreenContent
 * loads the lists through TemplateViewModel and the member tier through ApiCallUtils once the user
 * id is positive. It then keeps the selection as a section plus an index, and resolves that pair
 * against the current lists whenever either changes. A preselected id read from the previous entry
 * is applied after loading ends, and only while nothing has been chosen. TemplateCard draws every
 * tile and recognises the add tile (id -1) and the placeholder tile (id -2) by their ids, while
 * the bottom bar and two dialogs handle picking, editing, deleting and the Pro prompt.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Template
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.billing.MembershipState
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.AppDialog
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.GlassCircleIconButton
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.PageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.PageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.PageContentTopSpacing
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.state.EmptyState
import com.example.dymestyandroid.ui.components.state.FullScreenLoading
import com.example.dymestyandroid.ui.state.rememberSimpleUiState
import com.example.dymestyandroid.ui.theme.AccentPurple
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.OverlayMedium
import com.example.dymestyandroid.ui.theme.SelectedBackground
import com.example.dymestyandroid.ui.theme.TextBlack30
import com.example.dymestyandroid.ui.theme.TextGray
import com.example.dymestyandroid.ui.theme.TextGrayLight
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.membershipCardTheme
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.TemplateViewModel
import com.example.dymestyandroid.utils.ApiCallUtils
import com.example.dymestyandroid.utils.UserDataUtils

/**
 * Entry point for the route; it passes both arguments unchanged to TemplateScreenContent.
 */
@Composable
fun TemplateScreen(
    navController: NavHostController,
    fromProfile: Boolean = false
) {
    TemplateScreenContent(navController, fromProfile)
}

/**
 * Builds the whole screen: state, loading effects, the grouped list, the bottom bar and both
 * dialogs. When fromProfile is true, the general and official groups are left out and the bottom
 * bar holds only edit and delete, with no select button.
 */
@Composable
fun TemplateScreenContent(
    navController: NavHostController,
    fromProfile: Boolean = false
) {
    val context = LocalContext.current
    // The view model is held by remember, so it survives recompositions but is created again
    // whenever this composable leaves and re-enters the composition.
    val templateViewModel = remember { TemplateViewModel() }
    // Every emission of uiState recomposes the screen, and the five values below are read from
    // that one snapshot.
    val templateUiState by templateViewModel.uiState.collectAsState()
    val sampleTemplates = templateUiState.genericItems
    val myTemplates = templateUiState.customItems
    val newRennorioTemplates = templateUiState.officialItems
    val loading = templateUiState.loading
    val error = templateUiState.error
    
    // The selection is stored as a section plus a position rather than as a template object, so
    // the template it denotes is looked up again in the current list on every change.
    var selectedSection by remember { mutableStateOf<Section?>(null) }
    var selectedIndex by remember { mutableStateOf<Int?>(null) }
    // 使用 remember 缓存当前选中的模版，避免重复查找
    val selectedTemplate = remember(selectedSection, selectedIndex, sampleTemplates, myTemplates, newRennorioTemplates) {
        // The keys include all three lists, so a refreshed list triggers a new lookup. getOrNull
        // returns null when the stored index is past the end, for example index 4 in a list of 3,
        // and a null result disables the select button.
        when (selectedSection) {
            Section.General -> selectedIndex?.let { sampleTemplates.getOrNull(it) }
            Section.Official -> selectedIndex?.let { newRennorioTemplates.getOrNull(it) }
            Section.Custom -> selectedIndex?.let { myTemplates.getOrNull(it) }
            // No section chosen yet means no template.
            null -> null
        }
    }
    // 缓存用户信息
    val userPair = UserDataUtils.rememberUser(context)
    //从上一个界面传递进来的模版id
    val currentTemplateId = remember {
        // Read once, on first composition, from the entry that opened this screen. A missing key
        // gives 0, which the auto-select effect treats as no preselection.
        navController.previousBackStackEntry?.savedStateHandle?.get<Int>(
            "currentTemplateId"
        ) ?: 0
    }
    // Holds the template data fetched below, whose tier decides isProUser. It stays null until the
    // fetch succeeds and goes back to null on failure.
    var recordTimeData by remember { mutableStateOf<UserRecordTimeData?>(null) }
    // A separate UI state for the tier fetch, handed to executeSimple, so that request is tracked
    // apart from the list loading flag in templateUiState.
    val templateDetailUiState = rememberSimpleUiState()

    // 会员等级为 PRO 时才可新建模板
    fun isProUser(): Boolean =
        MembershipState.normalizeTier(recordTimeData?.tier) == "PRO"
    
    // 获取模版数据
    val scope = rememberCoroutineScope()
    // Keyed on the user id, so both requests run again if the id changes. With an id of 0 or less
    // nothing is requested, and the lists keep whatever the view model starts with.
    LaunchedEffect(userPair.second) {
        if (userPair.second > 0) {
            templateViewModel.loadTemplates(context, userPair.second.toLong())
            // The tier request is launched in the screen's coroutine scope and runs alongside
            // loadTemplates. Its result only feeds the Pro check for the add tile.
            ApiCallUtils.executeSimple(
                scope = scope,
                uiState = templateDetailUiState,
                apiCall = { ApiCallUtils.fetchTemplateData() },
                onSuccess = { templateData ->
                    recordTimeData = templateData
                },
                onError = { errorMessage ->
                    // 失败时界面保持 null 态显示
                    recordTimeData = null
                }
            )
        }
    }

    // 当模板数据加载完成后，如果有传入的 currentTemplateId > 0，自动选中对应的模板
    LaunchedEffect(currentTemplateId, loading, sampleTemplates, myTemplates, newRennorioTemplates) {
        // Nothing happens while the lists load or when no id was passed. Because loading and the
        // three lists are keys, the effect runs again once loading turns false and the lists are
        // filled.
        if (loading || currentTemplateId <= 0) return@LaunchedEffect
        
        // 只有在没有手动选择时才自动选中
        if (selectedSection == null || selectedIndex == null) {
            // 在 custom 分组中查找
            val customIndex = myTemplates.indexOfFirst { it.id == currentTemplateId }
            // The custom group is searched first: id 42 at position 3 of myTemplates selects
            // Custom and 3, even if 42 also appears in another list.
            if (customIndex >= 0) {
                selectedSection = Section.Custom
                selectedIndex = customIndex
                return@LaunchedEffect
            }
            
            // 在 generic 分组中查找
            val genericIndex = sampleTemplates.indexOfFirst { it.id == currentTemplateId }
            // Checked only when the id is not among the user's own templates.
            if (genericIndex >= 0) {
                selectedSection = Section.General
                selectedIndex = genericIndex
                return@LaunchedEffect
            }
            
            // 在 official 分组中查找
            val officialIndex = newRennorioTemplates.indexOfFirst { it.id == currentTemplateId }
            // Last fallback; if the id is in none of the lists, the selection stays empty.
            if (officialIndex >= 0) {
                selectedSection = Section.Official
                selectedIndex = officialIndex
                return@LaunchedEffect
            }
        }
    }

    // 删除确认
    var pendingDelete by remember { mutableStateOf<Template?>(null) }
    // Raised when a non-Pro user taps the add tile, and cleared by either action of the Pro
    // dialog.
    var showProDialog by remember { mutableStateOf(false) }

    // 判断菜单按钮是否应该显示
    val showMenu = selectedSection == Section.Custom && selectedTemplate != null && selectedTemplate.id > 0

    // Kept as a lambda and handed to PageScaffold, which supplies innerPadding. Exactly one of the
    // three branches below renders.
    val pageContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
        when {
            // Loading takes precedence, so an error is only shown once loading has finished.
            loading -> {
                FullScreenLoading()
            }
            // Shows the request-failed title with the error text as the message.
            error != null -> {
                EmptyState(
                    title = stringResource(R.string.common_request_failed),
                    subtitle = error
                )
            }
            else -> {
                // One lazy column holds each group as a single item, so the tiles of a group are
                // all composed together inside that item.
                AppLazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentPadding = PaddingValues(
                        start = PageContentHorizontalPadding,
                        top = PageContentTopSpacing,
                        end = PageContentHorizontalPadding,
                        bottom = PageContentBottomPadding
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap)
                ) {
                    // Custom
                    item {
                        Column {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Section titles come from the section's string resource id,
                                // resolved through the context.
                                SectionHeader(title = context.getString(Section.Custom.titleResId))
                            }
                            Spacer(Modifier.height(8.dp))
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap)
                            ) {
                                // Custom templates are laid out two per row by hand: 5 templates
                                // give chunked rows of 2, 2 and 1.
                                myTemplates.chunked(2).forEachIndexed { rowIndex, rowItems ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(IntrinsicSize.Max),
                                        horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap)
                                    ) {
                                        // idx restores the flat position in myTemplates. For
                                        // example, row 1, column 1 gives 1 * 2 + 1 = 3, the same
                                        // index used for selectedIndex and for the lookup in
                                        // selectedTemplate.
                                        rowItems.forEachIndexed { colIndex, template ->
                                            val idx = rowIndex * 2 + colIndex
                                            // weight(1f) splits the row evenly. Because the row
                                            // has IntrinsicSize.Max height, fillMaxHeight makes
                                            // both cards as tall as the taller one.
                                            Box(
                                                modifier = Modifier
                                                    .weight(1f)
                                                    .fillMaxHeight()
                                            ) {
                                                // Id -1 is the add tile and carries the Pro badge,
                                                // and id -2 is the dashed placeholder; any other id
                                                // is an ordinary template. isProUser() is evaluated
                                                // during composition, so the tile's dimming follows
                                                // recordTimeData.
                                                TemplateCard(
                                                    template = template,
                                                    isAddButton = template.id == -1,
                                                    selected = selectedSection == Section.Custom && selectedIndex == idx,
                                                    width = Dp.Unspecified,
                                                    height = 120.dp,
                                                    showDashed = template.id == -2,
                                                    isProUser = isProUser(),
                                                    showProBadge = template.id == -1,
                                                    onClick = {
                                                        if (template.id == -1) {
                                                            // 需要会员：未开通则提示
                                                            if (!isProUser()) {
                                                                // Non-Pro users get the dialog instead of
                                                                // navigation. The tile still receives the click even
                                                                // while it is dimmed.
                                                                showProDialog = true
                                                            } else {
                                                                // Pro users go straight to template creation.
                                                                navController.navigate("createTemplate")
                                                            }
                                                        } else if (template.id != -2) {
                                                            // 选中模版
                                                            selectedSection = Section.Custom
                                                            // Reached only for ids other than -1 and -2, so the
                                                            // placeholder tile never becomes selected.
                                                            selectedIndex = idx
                                                        }
                                                    }
                                                )
                                            }
                                        }
                                        // A lone card in the last row is paired with an empty
                                        // weighted spacer, so it keeps half the width instead of
                                        // stretching across.
                                        if (rowItems.size == 1) {
                                            Spacer(Modifier.weight(1f))
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // General
                    if (!fromProfile) {
                        item {
                            Column {
                                SectionHeader(title = context.getString(Section.General.titleResId))
                                Spacer(Modifier.height(8.dp))
                                // A vertically scrolling grid inside a vertical lazy column needs
                                // a bounded height, so the max height is estimated at 140dp per
                                // pair of templates. For example, 5 templates give 140 * 6 / 2 =
                                // 420dp, while 10 templates give 770dp and are capped at 600dp.
                                LazyVerticalGrid(
                                    columns = GridCells.Fixed(2),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(
                                            min = 0.dp,
                                            max = (140.dp * (sampleTemplates.size + 1) / 2).coerceAtMost(600.dp)
                                        ),
                                    verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
                                    horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap)
                                ) {
                                    // General tiles have no add or placeholder role, so every tap
                                    // selects the tile.
                                    itemsIndexed(sampleTemplates) { idx, template ->
                                        TemplateCard(
                                            template = template,
                                            isAddButton = false,
                                            selected = selectedSection == Section.General && selectedIndex == idx,
                                            width = Dp.Unspecified,
                                            height = 120.dp,
                                            showDashed = false,
                                            onClick = {
                                                selectedSection = Section.General
                                                selectedIndex = idx
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Official
                    if (!fromProfile) {
                        item {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                SectionHeader(title = context.getString(Section.Official.titleResId))
                                Spacer(Modifier.height(8.dp))
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap)
                                ) {
                                    // Uses the same two-per-row layout and index formula as the
                                    // custom group, but the row sets no intrinsic height.
                                    newRennorioTemplates.chunked(2).forEachIndexed { rowIndex, rowItems ->
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap)
                                        ) {
                                            rowItems.forEachIndexed { colIndex, template ->
                                                val idx = rowIndex * 2 + colIndex
                                                Box(
                                                    modifier = Modifier
                                                        .weight(1f)
                                                        .fillMaxHeight()
                                                ) {
                                                    TemplateCard(
                                                        template = template,
                                                        isAddButton = false,
                                                        selected = selectedSection == Section.Official && selectedIndex == idx,
                                                        width = Dp.Unspecified,
                                                        height = 120.dp,
                                                        showDashed = false,
                                                        onClick = {
                                                            selectedSection = Section.Official
                                                            selectedIndex = idx
                                                        }
                                                    )
                                                }
                                            }
                                            // As in the custom group, a single trailing card keeps
                                            // half the width.
                                            if (rowItems.size == 1) {
                                                Spacer(Modifier.weight(1f))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    item {
                        // Extra trailing space after the last group, added on top of the content
                        // bottom padding.
                        Spacer(Modifier.height(80.dp))
                    }
                }
            }
        }
    }

    // The title is empty. Back pops without writing a result, so the previous screen receives no
    // picked id.
    PageScaffold(
        title = "",
        onBack = { navController.popBackStack() },
        bottomBar = {
            if (!fromProfile) {
                // Standard bar: the select button is always shown, and edit and delete appear only
                // for a selected custom template. The insets padding keeps the bar above the
                // navigation bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Transparent)
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(horizontal = PageContentHorizontalPadding, vertical = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Disabled until a template resolves. On tap it writes the id plus a
                        // timestamp to the previous entry; the timestamp changes on every pick, so
                        // picking the same id twice still writes a new value the previous screen
                        // can observe.
                        AppButton(
                            stringResource(R.string.template_select),
                            onClick = {
                                if (selectedTemplate != null) {
                                    // 将选中的模版回传给上一个界面
                                    navController.previousBackStackEntry?.savedStateHandle?.apply {
                                        set("pickedTemplateId", selectedTemplate.id)
                                        set("pickedTemplateSeq", System.currentTimeMillis())
                                    }
                                    // The pop happens only after both values have been written.
                                    navController.popBackStack()
                                }
                            },
                            modifier = Modifier.weight(1f),
                            type = AppButtonType.PRIMARY,
                            enabled = selectedTemplate != null,
                            fullWidth = true
                        )
                        // showMenu is true only for Custom selections with an id above 0, which
                        // excludes the -1 and -2 tiles. The repeated null check lets
                        // selectedTemplate be smart-cast to non-null inside the click lambdas.
                        if (showMenu && selectedTemplate != null) {
                            GlassCircleIconButton(
                                R.drawable.ic_bo_edit,
                                {
                                    // Edit passes the id twice: in the current entry's
                                    // savedStateHandle under editTemplateId, and as the route
                                    // argument.
                                    navController.currentBackStackEntry?.savedStateHandle?.set(
                                        "editTemplateId",
                                        selectedTemplate.id
                                    )
                                    navController.navigate("templateEdit/${selectedTemplate.id}")
                                },
                                size = 48.dp
                            )
                            // Delete only stages the template; ConfirmDialog performs the removal.
                            GlassCircleIconButton(
                                R.drawable.ic_bo_delete,
                                { pendingDelete = selectedTemplate },
                                size = 48.dp
                            )
                        }
                    }
                }
            } else if (showMenu && selectedTemplate != null) {
                // Profile variant: there is no select button, only two equal-width glass buttons
                // for edit and delete. Nothing is shown at all when showMenu is false.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Transparent)
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(horizontal = 32.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap)
                ) {
                    LiquidGlassSurface(
                        with(UiUtil) {
                            Modifier
                                .weight(1f)
                                .height(48.dp)
                                .noRippleClick {
                                    navController.currentBackStackEntry?.savedStateHandle?.set(
                                        "editTemplateId",
                                        selectedTemplate.id
                                    )
                                    navController.navigate("templateEdit/${selectedTemplate.id}")
                                }
                        },
                        24.dp
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_bo_edit),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(24.dp)
                        )
                    }
                    // Stages the template for the confirm dialog, like the round delete button.
                    LiquidGlassSurface(
                        with(UiUtil) {
                            Modifier
                                .weight(1f)
                                .height(48.dp)
                                .noRippleClick { pendingDelete = selectedTemplate }
                        },
                        24.dp
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_bo_delete),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(24.dp)
                        )
                    }
                }
            }
        },
        containerColor = Color.Transparent,
        content = pageContent
    )

    // The dialog is visible while pendingDelete is set.
    ConfirmDialog(
        pendingDelete != null,
        {
            // The target is copied into a local so it stays available after pendingDelete is
            // cleared, which also closes the dialog.
            val target = pendingDelete
            if (target != null) {
                pendingDelete = null
                // Without a positive user id, the dialog closes and nothing is deleted.
                if (userPair.second > 0) {
                    // 调用删除接口
                    templateViewModel.deleteTemplate(context, userPair.second.toLong(), target.id)
                    // The selection is cleared after deletion is requested, so the old index does
                    // not resolve to whichever template moves into that slot.
                    selectedSection = null
                    selectedIndex = null
                }
            }
        },
        { pendingDelete = null },
        stringResource(R.string.app_delete),
        stringResource(R.string.file_delete_confirm),
        stringResource(R.string.app_delete),
        stringResource(R.string.common_cancel)
    )

    // Pro 不足提示弹窗
    AppDialog(
        visible = showProDialog,
        onDismiss = { showProDialog = false },
        title = stringResource(R.string.template_pro_required_title),
        message = stringResource(R.string.template_pro_required_message),
        confirmText = stringResource(R.string.common_confirm),
        onConfirm = { showProDialog = false }
    )
}

/**
 * Plain grey label shown above each group.
 */
@Composable
internal fun SectionHeader(title: String) {
    Text(
        text = title,
        color = TextBlack30,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal
    )
}

/**
 * Draws one tile. Id -2 is checked here as well as through the flags, so a -2 template is dashed
 * and greyed even when showDashed is false. The defaults for isProUser and showProBadge leave
 * ordinary tiles undimmed and without a badge.
 */
@Composable
internal fun TemplateCard(
    template: Template,
    isAddButton: Boolean,
    selected: Boolean,
    width: Dp,
    height: Dp,
    showDashed: Boolean,
    isProUser: Boolean = true,
    showProBadge: Boolean = false,
    onClick: () -> Unit
) {
    val border = AccentPurple
    val shape = RoundedCornerShape(20.dp)
    // Every caller passes Dp.Unspecified, so the tile fills the width of its cell.
    val baseModifier = if (width != Dp.Unspecified) Modifier.width(width) else Modifier.fillMaxWidth()
    // The dashed outline is drawn behind the content with 12px dashes and 8px gaps. Its 18dp
    // corner radius sits slightly inside the 20dp card shape.
    val dashedModifier = if (showDashed || template.id == -2) {
        Modifier.drawBehind {
            val strokeWidthPx = 1.dp.toPx()
            val r = 18.dp.toPx()
            drawRoundRect(
                color = OverlayMedium,
                cornerRadius = CornerRadius(r, r),
                style = Stroke(
                    width = strokeWidthPx,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f), 0f)
                )
            )
        }
    } else Modifier
    // 新建按钮在非会员时置灰
    val disabled = isAddButton && !isProUser
    // Only the add tile for a non-Pro user is dimmed. Its click stays active so the caller can
    // show the Pro dialog.
    val alphaValue = if (disabled) 0.5f else 1f
    // The border and dashed outline come before alpha, so a 0.5 alpha fades them too. The minimum
    // height keeps short tiles uniform, while fillMaxHeight lets a row stretch them.
    val cardModifier = with(UiUtil) {
        baseModifier
            .fillMaxHeight()
            .heightIn(min = height)
            .then(
                if (selected) Modifier.border(2.dp, border, shape) else Modifier
            )
            .then(dashedModifier)
            .alpha(alphaValue)
            .noRippleClick { onClick() }
    }
    // Selected tiles also switch background colour, on top of the purple border and the check
    // badge.
    LiquidGlassSurface(
        cardModifier,
        tint = if (selected) SelectedBackground else Color.White
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The icon alpha stacks with the card alpha: a disabled add tile draws its icon at 0.5
            // inside a 0.5 card, about 0.25 overall. The placeholder icon uses 0.3.
            Image(
                painter = painterResource(
                    if (isAddButton) R.drawable.ic_tpl_add_big else R.drawable.ic_tpl_wave
                ),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                alpha = if (template.id == -2) 0.3f else if (disabled) 0.5f else 1f
            )
            Spacer(Modifier.height(AppDimens.componentGap))
            // Both special tiles share the new-template label, and a real template with a blank
            // title falls back to Untitled.
            val displayTitle = if ((template.id == -1) || (template.id == -2)) {
                stringResource(R.string.template_new_template)
            } else {
                if (template.title.isBlank()) "Untitled" else template.title
            }

            // Text is grey for the placeholder and the disabled add tile, and the title is capped
            // at two lines.
            Text(
                text = displayTitle,
                color = if (template.id == -2) TextGray else if (disabled) TextGray else TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 18.sp,
                maxLines = 2
            )
            // At most one secondary line is shown: the Pro badge first, then the placeholder hint,
            // then a non-blank subtitle, otherwise nothing.
            if (showProBadge) {
                Spacer(Modifier.height(6.dp))
                // The badge colours come from the PRO membership card theme.
                val proTheme = membershipCardTheme("PRO")
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(proTheme.badgeBackground)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "PRO",
                        color = proTheme.badgeTextColor,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Normal,
                        maxLines = 1
                    )
                }
            } else if (template.id == -2) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.template_click_create),
                    color = TextGrayLight,
                    fontSize = 11.sp,
                    lineHeight = 14.sp
                )
            } else if (template.subtitle.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = template.subtitle,
                    color = TextGrayLight,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    maxLines = 2
                )
            }
            Spacer(Modifier.height(4.dp))
        }
        // The check badge is drawn after the column, aligned to the bottom-right corner of the
        // surface and over the content.
        if (selected) {
            Image(
                painter = painterResource(R.drawable.ic_tpl_check_badge),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(24.dp)
            )
        }
    }
}
