/*
 * Renders the editing body for creating or editing a template: a scrolling header that holds the
 * title field, a multiline prompt field, a paste-from-clipboard action and a save button. The
 * title and prompt live in two MutableState<TextFieldValue> holders owned by the caller, which
 * both the fields and the save handler read. The saving flag is a constructor value, so the button
 * label and enabled state only change when the caller builds a new instance with a different flag.
 * On a valid tap, the handler sets uiState loading, builds a map payload and launches
 * createTemplateSaveAndExit, which takes over clearing the flag and navigating.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.TemplateMode
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import com.example.dymestyandroid.ui.theme.inputBackgroundAlt
import com.example.dymestyandroid.ui.theme.templateThemeColor
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content for CreateTemplateScreen, laid out inside the scaffold's inner padding.
 */
class CreateTemplateContentSlot(
    private val saving: Boolean,
    private val context: Context,
    private val uiState: SimpleUiStateManager,
    private val user: UserPrefs.User?,
    private val templateId: Int?,
    private val mode: TemplateMode,
    private val scope: CoroutineScope,
    private val service: Service,
    private val navController: NavHostController,
    private val focusManager: FocusManager,
    private val titleValue: MutableState<TextFieldValue>,
    private val promptValue: MutableState<TextFieldValue>
) {
    /**
     * As an operator, invoke lets the caller use an instance like a composable function, for
     * example content(innerPadding). The layout runs top to bottom: header, prompt area, spacer,
     * save button and spacer.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The inner padding goes on before fillMaxSize, so every child is laid out inside the area
        // the scaffold leaves free.
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A single remembered scroll state goes to both the scrollbar wrapper and the header
            // content, so the bar follows the same offset the content scrolls by.
            val baseScroll = rememberScrollState()
            WithVerticalScrollbar(
                scrollState = baseScroll
            ) {
                CreateTemplateScrollContent(baseScroll, focusManager, titleValue)
            }

            // weight(1f) gives this column whatever height is left after the header, spacer and
            // button. heightIn keeps it at least 120dp when that leftover space is small.
            Column(
                modifier = Modifier
                    .weight(1f, fill = true)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .heightIn(min = 120.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Only the text is passed in, and each edit is wrapped in a fresh TextFieldValue,
                // so cursor and selection are not carried over from the stored value. The inner
                // weight lets the field grow to fill the column above the paste row. Done clears
                // focus through the shared focusManager, and transparent borders leave only the
                // filled background.
                OutlinedTextField(
                    value = promptValue.value.text,
                    onValueChange = { promptValue.value = TextFieldValue(it) },
                    modifier = Modifier
                        .weight(1f, fill = true)
                        .fillMaxWidth(),
                    textStyle = TextStyle(fontSize = 14.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                    singleLine = false,
                    maxLines = Int.MAX_VALUE,
                    minLines = 4,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedContainerColor = inputBackgroundAlt,
                        unfocusedContainerColor = inputBackgroundAlt,
                        disabledContainerColor = inputBackgroundAlt,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
                Spacer(Modifier.height(8.dp))
                // The clipboard manager is a CompositionLocal, so it must be read here in
                // composable scope. The click lambda below then uses the captured instance.
                val clipboard = LocalClipboardManager.current
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 8.dp, bottom = 8.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    val baseModifier = Modifier
                        .widthIn(min = 56.dp)
                        .height(32.dp)
                        .background(
                            color = templateThemeColor.copy(alpha = 0.08f),
                            shape = RoundedCornerShape(8.dp)
                        )

                    // Appends the clipboard text to the prompt on a new line
                    val clickableModifier = with(UiUtil) {
                        baseModifier.noRippleClick {
                            // getText can return null, and a null or blank clip leaves the prompt
                            // unchanged.
                            val clip = clipboard.getText()
                            if (clip != null && clip.text.isNotBlank()) {
                                // With prompt "abc" and clip "xyz" the result is "abc\nxyz". With
                                // an empty prompt the result is just "xyz", with no leading
                                // newline.
                                val separator = if (promptValue.value.text.isEmpty()) "" else "\n"
                                promptValue.value = TextFieldValue(promptValue.value.text + separator + clip.text)
                            }
                        }
                    }

                    Box(
                        modifier = clickableModifier,
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.template_paste_from_clipboard),
                            color = templateThemeColor,
                            fontSize = 13.sp
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Save button
            val buttonText = if (saving) stringResource(R.string.template_save_button) + "…" else stringResource(R.string.template_save_button)
            // This value only drives the enabled flag. The click handler repeats the same check at
            // tap time, in case the state changed after this composition.
            val canSaveNow = canSave(titleValue, promptValue) && !saving

            AppButton(
                text = buttonText,
                onClick = {
                    if (canSave(titleValue, promptValue) && !saving) {
                        val titleTrimmed = titleValue.value.text.trim()
                        // The limit applies to the trimmed title, so a 21-character title shows
                        // the toast. return@AppButton leaves only the click lambda, before loading
                        // is set, so no spinner is left running.
                        if (titleTrimmed.length > 20) {
                            ToastUtils.showShort(context, R.string.name_max_20_chars)
                            return@AppButton
                        }
                        uiState.setLoading(true)
                        val promptTrimmed = promptValue.value.text.trim()
                        // When no user is signed in, the payload carries uid 0.
                        val uid = user?.id ?: 0L
                        // The map is mutable so an id can be added for edits. The tags value is
                        // always the fixed string "DIY".
                        val payload = mutableMapOf<String, Any>(
                            "uid" to uid,
                            "title" to titleTrimmed,
                            "prompt" to promptTrimmed,
                            "tags" to "DIY"
                        )
                        // Determine edit mode by explicit templateId param or Edit mode wrap
                        val editId = when {
                            // An explicit templateId wins over the one inside the Edit wrapper. It
                            // still only counts as an edit if the mode is Edit. For example,
                            // templateId 5 with a non-Edit mode gives editId 5 but editing false,
                            // so no id is sent.
                            templateId != null -> templateId
                            mode is TemplateMode.Edit -> (mode as TemplateMode.Edit).tpl?.id
                            else -> null
                        }
                        // An Edit mode with no template, a null id, or an id of 0 or below is
                        // treated as a create. The payload then has no id and isEdit is false.
                        val editing = (mode is TemplateMode.Edit) && editId != null && editId > 0
                        // The null check is repeated because the compiler cannot infer non-null
                        // from the editing boolean. It lets editId go into the map as an Int.
                        if (editing && editId != null) payload["id"] = editId

                        // The loading flag is already set when this coroutine starts. Clearing it
                        // and navigating are left to createTemplateSaveAndExit.
                        scope.launch {
                            // isEdit tells createTemplateSaveAndExit which of the two cases this
                            // payload is for. The launch happens in the caller's scope, so the
                            // work is tied to that scope's lifetime rather than to this click.
                            createTemplateSaveAndExit(
                                isEdit = editing,
                                service = service,
                                payload = payload,
                                uiState = uiState,
                                user = user,
                                context = context,
                                navController = navController
                            )
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .padding(horizontal = 16.dp),
                type = AppButtonType.PRIMARY,
                enabled = canSaveNow,
                loading = saving,
                fullWidth = true
            )
            // The trailing spacer keeps 16dp between the button and the bottom of the padded area.
            Spacer(Modifier.height(16.dp))
        }
    }
}
