/*
 * Shows a modal dialog for editing a record's content or a speaker-style name, with an optional
 * choice of whether the change applies everywhere or only here. The caller owns the edited text
 * and the submitting flag, and it only ever receives text that has been sanitized. The overlay
 * itself owns only short-lived validation state: the scope choice and two error flags. On confirm
 * in isEditContractor mode, the text must be non-blank and a scope must be picked; the scope is
 * then reported through onIsReplaceAllChange before onConfirm runs. While a submit is in flight,
 * dismissal and every button except the spinner-showing confirm button are blocked.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.EditDialogState
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.components.common.GlassDialogTitle
import com.example.dymestyandroid.ui.components.common.GlassPrimaryButton
import com.example.dymestyandroid.ui.components.common.GlassSecondaryButton
import com.example.dymestyandroid.ui.sanitizeLineEditInput
import com.example.dymestyandroid.ui.sanitizeSpeakerInput
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.ColorEBEBEB
import com.example.dymestyandroid.ui.theme.GlassInputFill
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * Draws nothing when editState is None or emptyRecordState is true. The title follows editState,
 * while the border, sanitizer, scope picker and validation all follow isEditContractor.
 */
@Composable
fun RecordDetailEditDialogOverlay(
    editState: EditDialogState,
    emptyRecordState: Boolean,
    editedText: String,
    onEditedTextChange: (String) -> Unit,
    isEditContractor: Boolean,
    onIsReplaceAllChange: (Boolean) -> Unit,
    isSubmittingEdit: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // This return comes before any remember call, so hiding the dialog drops its remembered state,
    // and reopening it starts with no scope picked and no errors.
    if (editState == EditDialogState.None || emptyRecordState) return
    val context = androidx.compose.ui.platform.LocalContext.current
    // Null means no scope has been chosen yet. Keying on editState and isEditContractor resets
    // this and both error flags whenever the dialog switches mode.
    var selectedReplaceAll by remember(editState, isEditContractor) { mutableStateOf<Boolean?>(null) }
    var showNameEmptyError by remember(editState, isEditContractor) { mutableStateOf(false) }
    var showSelectScopeError by remember(editState, isEditContractor) { mutableStateOf(false) }
    // Back presses and other dismiss requests are ignored while submitting. The keys rebuild the
    // lambda so it always reads the current flag.
    val onEditDialogDismiss = remember(isSubmittingEdit, onDismiss) {
        {
            if (!isSubmittingEdit) {
                onDismiss()
            }
        }
    }
    GlassDialogScaffold(
        onDismissRequest = onEditDialogDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = !isSubmittingEdit,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
            GlassDialogTitle(
                text = if (editState == EditDialogState.EditContent) {
                    context.getString(R.string.edit_content)
                } else {
                    context.getString(R.string.transcript_edit_name_title)
                },
            )
            val inputShape = RoundedCornerShape(10.dp)
            val borderColor = ApplyToUnselectedBorder
            // The field grows with its text from 44dp up to a cap of 230dp, and gets a thin border
            // only in isEditContractor mode.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp, max = 230.dp)
                    .background(GlassInputFill, inputShape)
                    .then(if (isEditContractor) Modifier.border(1.dp, borderColor, inputShape) else Modifier)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                // The sanitizer depends on the mode. Only the empty-name error is cleared here, as
                // soon as the sanitized text is non-blank; the scope error stays until an option
                // is tapped.
                val onEditedTextChangeSanitized = remember(isEditContractor, onEditedTextChange, showNameEmptyError) {
                    { input: String ->
                        val sanitized = if (isEditContractor) sanitizeSpeakerInput(input) else sanitizeLineEditInput(input)
                        onEditedTextChange(sanitized)
                        // 输入框有内容时取消错误红色
                        if (isEditContractor && sanitized.isNotBlank()) {
                            showNameEmptyError = false
                        }
                    }
                }
                BasicTextField(
                    value = editedText,
                    onValueChange = onEditedTextChangeSanitized,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = TextPrimary, fontSize = 18.sp),
                    decorationBox = { innerTextField -> innerTextField() },
                )
            }
            if (isEditContractor) {
                Spacer(modifier = Modifier.height(AppDimens.componentGap))
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = context.getString(R.string.transcript_edit_apply_to),
                        color = TextSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Picking either option records the choice and clears the scope error, so
                        // the hint vanishes at once.
                        val onReplaceAllClick = remember(selectedReplaceAll, showSelectScopeError) {
                            {
                                selectedReplaceAll = true
                                showSelectScopeError = false
                            }
                        }
                        // The explicit comparison with true matters because a null choice must
                        // highlight neither button.
                        ApplyToOptionButton(
                            text = context.getString(R.string.transcript_edit_replace_all),
                            selected = selectedReplaceAll == true,
                            modifier = Modifier.weight(1f),
                            enabled = !isSubmittingEdit,
                            onClick = onReplaceAllClick,
                        )
                        val onOnlyThisOneClick = remember(selectedReplaceAll, showSelectScopeError) {
                            {
                                selectedReplaceAll = false
                                showSelectScopeError = false
                            }
                        }
                        ApplyToOptionButton(
                            text = context.getString(R.string.transcript_edit_only_this_one),
                            selected = selectedReplaceAll == false,
                            modifier = Modifier.weight(1f),
                            enabled = !isSubmittingEdit,
                            onClick = onOnlyThisOneClick,
                        )
                    }
                }
            }
            // The empty-name hint wins when both flags are set. For example, a confirm with a name
            // but no scope sets the scope error; if the user then erases the text and confirms
            // again, the name error is also set, and only the name hint shows.
            val errorHint = when {
                isEditContractor && showNameEmptyError -> context.getString(R.string.transcript_edit_name_empty_hint)
                isEditContractor && showSelectScopeError -> context.getString(R.string.transcript_edit_select_scope_hint)
                else -> null
            }
            if (errorHint != null) {
                Spacer(modifier = Modifier.height(AppDimens.componentGap))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    androidx.compose.material3.Icon(
                        imageVector = Icons.Outlined.Error,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = HintErrorRed,
                    )
                    Text(
                        text = errorHint,
                        modifier = Modifier.padding(start = 6.dp),
                        color = HintErrorRed,
                        fontSize = 13.sp,
                    )
                }
            }
            Spacer(modifier = Modifier.height(AppDimens.componentGap))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel calls onDismiss directly rather than the guarded lambda. It is disabled
                // and dimmed to 0.4 while submitting instead.
                GlassSecondaryButton(
                    text = context.getString(R.string.common_cancel),
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .alpha(if (isSubmittingEdit) 0.4f else 1f),
                    enabled = !isSubmittingEdit,
                )
                // The checks run in a fixed order and stop at the first failure. Take
                // isEditContractor true: if sanitizing leaves blank text, only the name error is
                // set; with text present but no scope chosen, only the scope error is set; with
                // text and scope false, onIsReplaceAllChange(false) runs and then onConfirm(). In
                // content mode, onConfirm runs with no checks.
                val onEditDialogConfirm = remember(
                    isEditContractor, editedText, showNameEmptyError, selectedReplaceAll, showSelectScopeError, onIsReplaceAllChange, onConfirm
                ) {
                    confirm@{
                        if (isEditContractor) {
                            // The check runs on a freshly sanitized copy of editedText rather than
                            // assuming the stored value is clean.
                            if (sanitizeSpeakerInput(editedText).isBlank()) {
                                showNameEmptyError = true
                                return@confirm
                            }
                            val replaceAll = selectedReplaceAll
                            if (replaceAll == null) {
                                showSelectScopeError = true
                                return@confirm
                            }
                            // The scope is handed over before onConfirm, so the caller's state
                            // already holds it when confirming.
                            onIsReplaceAllChange(replaceAll)
                        }
                        onConfirm()
                    }
                }
                // No enabled argument is passed here because the loading flag already disables the
                // inner button.
                EditDialogConfirmButton(
                    text = context.getString(R.string.common_confirm),
                    loading = isSubmittingEdit,
                    onClick = onEditDialogConfirm,
                    modifier = Modifier
                        .weight(1f)
                        .alpha(if (isSubmittingEdit) 0.6f else 1f),
                )
            }
    }
}

/**
 * One fixed red shared by the error icon and the hint text.
 */
private val HintErrorRed = Color(0xFFE53935)
/**
 * This grey also borders the main input in isEditContractor mode, not only the unselected options.
 */
private val ApplyToUnselectedBorder = ColorEBEBEB
private val ApplyToUnselectedText = TextSecondary

/**
 * A bordered, ripple-free option. Black border and text mean selected, grey means unselected, and
 * half opacity means disabled.
 */
@Composable
private fun ApplyToOptionButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val borderColor = if (selected) Color.Black else ApplyToUnselectedBorder
    val textColor = if (selected) Color.Black else ApplyToUnselectedText
    // Height, alpha and border are set before the click wrapper, and padding after it. The padding
    // therefore sits inside the bordered, clickable area, so the whole outlined box responds to
    // taps.
    Box(
        modifier = UiUtil.noRippleClick(
            modifier
                .heightIn(min = 40.dp)
                .alpha(if (enabled) 1f else 0.5f)
                .border(1.dp, borderColor, RoundedCornerShape(10.dp)),
            enabled,
            onClick = onClick,
        ).padding(horizontal = 8.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}

/**
 * While loading, the label is blanked and the button disabled, and a 20dp white spinner is centred
 * over it in the same Box. This keeps the button in place instead of swapping it out.
 */
@Composable
private fun EditDialogConfirmButton(
    text: String,
    loading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        GlassPrimaryButton(
            text = if (loading) "" else text,
            onClick = onClick,
            enabled = !loading,
        )
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        }
    }
}
