/*
 * Renders the form for creating or editing a custom prompt template and sends it to the template
 * service. CreateTemplateScreen only forwards to CreateTemplateScreenContent, which keeps title
 * and prompt in remembered state. It fills them from a one-shot result left in the back-stack
 * entry's savedStateHandle by the templateConfig route, from the Edit template itself, or from a
 * lookup in TemplateListCache that falls back to the network list. The save button is gated by
 * canSave and the loading flag from rememberSimpleUiState, and it calls updateTemplate or
 * createTemplate in a coroutine, popping back on success. While the screen is shown the navigation
 * bar is hidden, and the previous flags come back on dispose.
 */
package com.example.dymestyandroid.ui

import android.app.Activity
import android.view.View
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TemplateMode
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.storage.TemplateListCache
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.PageContentTopSpacing
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.state.rememberSimpleUiState
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.TextBlack90
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.ToastUtils
import com.example.dymestyandroid.utils.UserDataUtils
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 新建模板页面
 *
 * 用途：用户创建或编辑自定义模板（标题、提示词）。
 *
 * 模式：
 * - Create — 新建模板：空标题和空提示词
 * - Edit(tpl: Template) — 编辑已有模板：加载 tpl 的 title/prompt
 *   - 通过 LaunchedEffect 将 tpl.title/prompt 写入 title/prompt 状态；二者皆空时按 templateId 从缓存或接口补加载
 *   - 编辑模式下主标题使用 template_edit，创建模式下使用 template_create（通过 titleRes 区分）
 *
 * 布局：
 * - 使用 PageScaffold 提供导航栏
 * - 标题输入与提示词说明合并为一个滚动区，仅该区域显示右侧滚动条
 * - 各输入模块：LiquidGlass 圆角 16.dp
 * - 底部保存按钮固定
 */
@Composable
fun CreateTemplateScreen(
    navController: NavHostController,
    mode: TemplateMode = TemplateMode.Create,
    templateId: Int? = null
) {
    // Thin wrapper with all state and layout in CreateTemplateScreenContent; the arguments pass
    // through unchanged.
    CreateTemplateScreenContent(navController, mode, templateId)
}

/**
 * 新建/编辑模板页面的核心内容
 *
 * @param navController  导航控制器，用于返回与跳转
 * @param mode           Create=新建空白，Edit=编辑传入 Template（预填 title/prompt）
 * @param templateId     要编辑的模板 id，可为空
 */
@Composable
fun CreateTemplateScreenContent(
    navController: NavHostController,
    mode: TemplateMode,
    templateId: Int? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // remember keeps the first ApiProvider.service read for this composition, so recompositions
    // reuse that reference.
    val service = remember { ApiProvider.service }
    // uid gates the lazy template lookup below (it must be > 0) and is a key of that effect, so a
    // new uid restarts it; user only supplies the uid field of the save body.
    val (user, uid) = UserDataUtils.rememberUser(context)

    // 单列表单字段状态
    // 模板标题：1–20 字符
    val title = remember { mutableStateOf(TextFieldValue("")) }
    // Prompt has no length cap; the config result, a loaded template, the paste button and typing
    // can all replace or extend it.
    val prompt = remember { mutableStateOf(TextFieldValue("")) }
    // Set once a template's fields have been copied in, so a rerun of the load effect with new
    // keys does not overwrite what the user has since typed.
    val templateLoaded = remember { mutableStateOf(false) }

    // 从配置页返回时，savedStateHandle 会传入 templateConfigResult，写入提示词并清除
    val backStackEntry = navController.currentBackStackEntry
    // Runs whenever the screen enters composition with this entry, which includes coming back from
    // templateConfig, and reads any result that route left behind.
    LaunchedEffect(backStackEntry) {
        // Reads currentBackStackEntry again rather than using the key; a null entry means there is
        // nothing to read.
        val entry = navController.currentBackStackEntry ?: return@LaunchedEffect
        val configPrompt = entry.savedStateHandle.get<String>("templateConfigResult")
        if (configPrompt != null) {
            prompt.value = TextFieldValue(configPrompt)
            // Removing the key makes the result one-shot; otherwise every later re-entry would
            // reset the prompt to the same text and discard edits.
            entry.savedStateHandle.remove<String>("templateConfigResult")
        }
    }

    // 编辑模式：若传入模板缺少 title/prompt，则进入页面后补加载详情
    LaunchedEffect(mode, templateId, uid) {
        // Only Edit mode loads anything, and only until a template has been applied once.
        if (mode !is TemplateMode.Edit || templateLoaded.value) return@LaunchedEffect
        val initialTemplate = mode.tpl
        // The lookup path needs the passed template blank in both fields plus a positive
        // templateId and uid, e.g. an Edit template with empty title and prompt, templateId 7 and
        // uid 3; with blank fields and no id, nothing is filled in.
        if ((initialTemplate.title.isEmpty() && initialTemplate.prompt.isEmpty()) && templateId != null && templateId > 0 && uid > 0) {
            try {
                // The language code is part of the cache key and of the request, so only the list
                // for the current locale is searched.
                val currentLanguage = LocaleManager.getCurrentLanguage(context).code
                val cached = TemplateListCache.load(context, uid.toLong(), currentLanguage)
                // Groups are searched custom, then general, then official, and firstOrNull takes
                // the first id match, so an id present in several groups resolves to the custom
                // entry.
                var template = cached?.let { group ->
                    (group.custom + group.general + group.official).firstOrNull { it.id == templateId }
                }
                if (template != null) {
                    title.value = TextFieldValue(template.title)
                    prompt.value = TextFieldValue(template.prompt)
                    templateLoaded.value = true
                    // A cache hit skips the network entirely.
                    return@LaunchedEffect
                }
                // When listTemplatesV2 returns null data, listTemplatesRawV2 is called as a second
                // request with the same uid and language.
                val group = service.listTemplatesV2(uid.toLong(), currentLanguage).data
                    ?: service.listTemplatesRawV2(uid.toLong(), currentLanguage)
                // The fetched group is cached before searching, so later visits can hit the cache
                // even if this id is not in it.
                TemplateListCache.save(context, uid.toLong(), currentLanguage, group)
                template = (group.custom + group.general + group.official).firstOrNull { it.id == templateId }
                // If the id is absent from the fresh list, the fields stay empty and
                // templateLoaded stays false, so a rerun with new keys tries again.
                if (template != null) {
                    title.value = TextFieldValue(template.title)
                    prompt.value = TextFieldValue(template.prompt)
                    templateLoaded.value = true
                }
            } catch (e: Exception) {
                // Any failure in the cache read, either request or the cache write is only logged;
                // the form keeps its current values and no message is shown.
                Timber.tag("CreateTemplateScreen").e(e, "%s", "加载模板失败")
            }
            return@LaunchedEffect
        }
        // Direct path: if either field is non-empty both are copied, e.g. title "A" with an empty
        // prompt fills the title with "A" and sets the prompt to empty.
        if (initialTemplate.title.isNotEmpty() || initialTemplate.prompt.isNotEmpty()) {
            title.value = TextFieldValue(initialTemplate.title)
            prompt.value = TextFieldValue(initialTemplate.prompt)
            templateLoaded.value = true
        }
    }

    // 内部状态：加载指示
    val uiState = rememberSimpleUiState()
    // Read during composition so the button label, enabled flag and spinner follow every
    // setLoading call.
    val loading = uiState.current.loading

    // 进入此页面时隐藏导航栏，离开时恢复原有标志
    val window = (context as? Activity)?.window
    // Keyed on Unit, so flags are captured once on entry and restored only when the screen leaves
    // composition; when the context is not an Activity the window is null and both steps do
    // nothing.
    DisposableEffect(Unit) {
        val previousFlags = window?.decorView?.systemUiVisibility ?: 0
        @Suppress("DEPRECATION")
        window?.decorView?.systemUiVisibility = previousFlags or
            // The old flags are ORed with the hide-navigation bits, so other system UI bits
            // already set stay in place.
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        onDispose {
            @Suppress("DEPRECATION")
            window?.decorView?.systemUiVisibility = previousFlags
        }
    }

    // 主布局：使用 PageScaffold
    val isEdit = mode is TemplateMode.Edit
    // isEdit reflects only the mode, not whether a usable id exists; the save handler checks the
    // id separately.
    val titleRes = if (isEdit) R.string.template_edit else R.string.template_create
    PageScaffold(
        title = stringResource(titleRes),
        onBack = { navController.popBackStack() },
        actions = {
            // 导航栏右侧「模板配置」药丸按钮
            LiquidGlassSurface(
                modifier = UiUtil.run {
                    // A fixed 140×44 pill whose 22.dp radius is half its height; tapping it opens
                    // templateConfig, whose result the savedStateHandle effect above reads.
                    Modifier
                        .width(140.dp)
                        .height(44.dp)
                        .noRippleClick(
                            onClick = { navController.navigate("templateConfig") }
                        )
                },
                cornerRadius = 22.dp
            ) {}
        },
        containerColor = Color.Transparent,
        horizontalPadding = 16.dp
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(), // 中央内容区填满剩余空间
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题输入 + 提示词说明合并为一个滚动区，仅该区域显示右侧滚动条
            val scrollState = rememberScrollState()
            // Only the title block and the prompt labels scroll here; the prompt field sits
            // outside this area so its weight can take the remaining height.
            WithVerticalScrollbar(scrollState) {
                CreateTemplateScrollContent(scrollState, focusManager, title)
            }

            // 多行输入框撑高展示，至少 4 行
            // 提示词输入容器（不包裹 verticalScroll）
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .heightIn(min = 120.dp), // 提示词最小可视高度
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Weight inside the weighted parent lets the glass box take all height left after
                // the paste row, while the parent's heightIn keeps at least 120.dp.
                LiquidGlassSurface(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    cornerRadius = 16.dp
                ) {
                    // minLines 4 with maxLines Int.MAX_VALUE lets the text grow with no line cap;
                    // the Done keyboard action only clears focus.
                    OutlinedTextField(
                        value = prompt.value.text,
                        onValueChange = { prompt.value = TextFieldValue(it) },
                        modifier = Modifier.fillMaxSize(),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                        textStyle = TextStyle(fontSize = 14.sp),
                        singleLine = false,
                        maxLines = Int.MAX_VALUE,
                        minLines = 4,
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextPrimary,
                            unfocusedTextColor = TextPrimary,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent,
                            focusedBorderColor = Color.Transparent, // 去掉边框
                            unfocusedBorderColor = Color.Transparent
                        )
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Read in composition because CompositionLocals cannot be read inside the click
                // lambda.
                val clipboardManager = LocalClipboardManager.current
                // 粘贴按钮：将剪贴板文本追加到提示词末尾
                Box(
                    modifier = Modifier.fillMaxWidth().padding(end = 8.dp, bottom = 8.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    LiquidGlassSurface(
                        modifier = UiUtil.run {
                            Modifier
                                .widthIn(min = 56.dp)
                                .height(32.dp)
                                .noRippleClick(
                                    onClick = {
                                        val pasted = clipboardManager.getText()
                                        if (pasted != null && pasted.text.isNotBlank()) {
                                            val current = prompt.value.text
                                            // A newline goes between old and pasted text only when
                                            // the prompt is non-empty, e.g. "abc" plus clipboard
                                            // "xyz" gives "abc\nxyz" and an empty prompt gives
                                            // "xyz"; null or blank clipboard text changes nothing.
                                            val separator = if (current.isEmpty()) "" else "\n"
                                            prompt.value = TextFieldValue(current + separator + pasted.text)
                                        }
                                    }
                                )
                        },
                        cornerRadius = 12.dp
                    ) {}
                }
            }

            // componentGap spacers frame the save button, which sits below the weighted prompt
            // area and so stays at the bottom.
            Spacer(Modifier.height(AppDimens.componentGap))

            // canSubmit drives the enabled state; the click handler repeats the same test against
            // the state at click time.
            val canSubmit = canSave(title, prompt) && !loading
            AppButton(
                text = if (loading) "${stringResource(R.string.template_save_button)}…" else stringResource(R.string.template_save_button),
                onClick = {
                    if (!canSave(title, prompt) || loading) return@AppButton
                    val name = title.value.text.trim()
                    if (name.length > 20) {
                        // The check applies to the trimmed title; typed input is already capped,
                        // but a loaded template can set a longer title, e.g. 25 characters, which
                        // shows this toast and sends nothing.
                        ToastUtils.showShort(context, R.string.name_max_20_chars)
                        return@AppButton
                    }
                    uiState.setLoading(true)
                    val body = mutableMapOf<String, Any>(
                        "uid" to (user?.id ?: 0L),
                        "title" to name,
                        "prompt" to prompt.value.text.trim(),
                        "tags" to "DIY"
                    )
                    // 编辑模式且有 id 时更新：优先显式传入的 templateId，否则用 Edit(tpl) 的 id；否则创建
                    val effectiveTemplateId = templateId ?: (mode as? TemplateMode.Edit)?.tpl?.id
                    val useUpdate = isEdit && (effectiveTemplateId ?: 0) > 0
                    if (useUpdate) {
                        // The id prefers templateId over the Edit template's id, e.g. templateId
                        // null and tpl.id 12 sends id 12 to updateTemplate; Create mode or an id
                        // of 0 or less sends no id and calls createTemplate. The body also carries
                        // uid (0L without a user), the trimmed title and prompt and the fixed tag
                        // "DIY".
                        body["id"] = effectiveTemplateId!!
                    }
                    scope.launch {
                        // The screen pops only after the request returns without throwing; on
                        // failure it stays open and the error is only logged.
                        try {
                            if (useUpdate) service.saveTemplate(body) else service.createTemplate(body)
                            navController.popBackStack()
                        } catch (e: Exception) {
                            Timber.tag("CreateTemplateScreen").e(e, "%s", "保存模板失败")
                        } finally {
                            // finally clears loading on both paths, so the button becomes usable
                            // again after an error.
                            uiState.setLoading(false)
                        }
                    }
                },
                type = AppButtonType.PRIMARY,
                enabled = canSubmit,
                loading = loading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .padding(horizontal = 16.dp)
            )

            Spacer(Modifier.height(AppDimens.componentGap))
        }
    }

}

/**
 * The title block and the prompt labels, the part of the form that scrolls with [scrollState].
 */
@Composable
internal fun CreateTemplateScrollContent(
    scrollState: ScrollState,
    focusManager: FocusManager,
    title: MutableState<TextFieldValue>
) {
    Column(
        modifier = Modifier
            .verticalScroll(scrollState)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(PageContentTopSpacing))
        // 标题字段：1 标签→2 提示→3 输入（最小高 44.dp）
        Text(text = stringResource(R.string.template_title_label), color = TextBlack90,
            fontSize = 14.sp, fontWeight = FontWeight.Normal)
        Spacer(Modifier.height(4.dp))
        Text(text = stringResource(R.string.template_title_placeholder), color = Color.Black.copy(alpha = 0.5f),
            fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        LiquidGlassSurface(
            modifier = Modifier.fillMaxWidth(),
            cornerRadius = 16.dp
        ) {
            // Each change is cut with take(20), e.g. pasting 25 characters keeps the
            // first 20, so typed titles never exceed the limit the save handler
            // checks.
            OutlinedTextField(
                value = title.value.text,
                onValueChange = { title.value = TextFieldValue(it.take(20)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .padding(horizontal = 0.dp),
                singleLine = true,
                textStyle = TextStyle(fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedBorderColor = Color.Transparent, // 去掉边框
                    unfocusedBorderColor = Color.Transparent
                )
            )
        }
        Spacer(Modifier.height(8.dp))

        // 提示词字段：1 标签→2 提示→3 多行输入
        // 提示词标签
        Text(text = stringResource(R.string.template_prompt_label), color = TextBlack90,
            fontSize = 14.sp, fontWeight = FontWeight.Normal)
        Spacer(Modifier.height(4.dp))
        Text(text = stringResource(R.string.template_prompt_placeholder), color = Color.Black.copy(alpha = 0.5f),
            fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Both fields need at least one non-whitespace character, e.g. a title of two spaces fails even
 * though it is non-empty; length is not checked here.
 */
internal fun canSave(title: MutableState<TextFieldValue>, prompt: MutableState<TextFieldValue>): Boolean
    = title.value.text.trim().isNotEmpty() && prompt.value.text.trim().isNotEmpty()
