/*
 * Renders the body of a rename dialog in Compose, as a rounded card with a title, a one-line text
 * field, a confirm button and a cancel button. All state is shared with the caller through
 * MutableState objects passed to the constructor, so each write here recomposes whatever else
 * reads them. Typing updates the name text. Confirm hides the dialog and then launches a coroutine
 * that applies the rename and clears the target, selection mode and selection, in that order.
 * Cancel only hides the dialog.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.CardBackground
import com.example.dymestyandroid.ui.theme.InputBackground
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This is the rename dialog body, for a recording or a translation history: [rename] renames the
 * target [T]. All of its state lives in MutableState objects held by the caller, which also owns
 * when the dialog is shown.
 */
internal class RenameDialogContent<T>(
    val renameTextDelegate: MutableState<String>,
    val ctx: Context,
    val scope: CoroutineScope,
    val rename: (T, String) -> Unit,
    val showRenameDialogDelegate: MutableState<Boolean>,
    val renameTargetDelegate: MutableState<T?>,
    val selectionModeDelegate: MutableState<Boolean>,
    val selectedDelegate: MutableState<Set<Long>>
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * content(). Each recomposition rereads the delegates.
     */
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth()
                .background(CardBackground, RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.common_enter_name), color = PrimaryBlue, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(24.dp))
                // Destructuring MutableState gives a getter value and a setter lambda. Reading the
                // value during composition subscribes this scope, so each setter call redraws the
                // field.
                val textVal = renameTextDelegate.component1()
                val setTextVal = renameTextDelegate.component2()
                // The setter caps input at 20 characters. For example, pasting a 25-character
                // string keeps only its first 20.
                OutlinedTextField(
                    value = textVal, onValueChange = { v -> setTextVal(v.take(20)) }, singleLine = true,
                    placeholder = { Text(stringResource(R.string.common_name_hint), color = TextSecondary) }, shape = RoundedCornerShape(28.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = TextPrimary, unfocusedTextColor = TextPrimary, focusedContainerColor = InputBackground, unfocusedContainerColor = InputBackground, disabledContainerColor = InputBackground, focusedBorderColor = Color.Transparent, unfocusedBorderColor = Color.Transparent), modifier = Modifier.fillMaxWidth().height(56.dp)
                )
                Spacer(modifier = Modifier.height(24.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    UiUtil.ImageButtonClick(
                        {
                            // The check below only fires for text that did not come through
                            // onValueChange, such as a longer value the caller placed in
                            // renameTextDelegate, since typed text is already capped. A blank
                            // entry trims to an empty string and still goes to rename.
                            val newName = renameTextDelegate.value.trim()
                            if (newName.length > 20) { ToastUtils.showShort(ctx, R.string.name_max_20_chars); return@ImageButtonClick }
                            // Hiding the dialog happens before the launch, so it closes even if
                            // rename is slow or throws inside the coroutine.
                            showRenameDialogDelegate.value = false
                            // The dialog closes at once, but the rename runs later in the
                            // coroutine. The target is read only when the coroutine runs, and a
                            // null target renames nothing. Selection mode and the selected ids
                            // are cleared only after rename returns.
                            scope.launch { renameTargetDelegate.component1()?.let { target -> rename(target, newName) }; renameTargetDelegate.value = null; selectionModeDelegate.value = false; selectedDelegate.value = emptySet() }
                        },
                        PrimaryBlue, 18, stringResource(R.string.common_confirm), 18, Color.White
                    )
                    // Cancel leaves the text, target and selection as they were. Only the
                    // visibility flag changes.
                    UiUtil.ImageButtonClick(
                        { showRenameDialogDelegate.value = false },
                        Modifier.border(1.dp, Color.Black, RoundedCornerShape(18.dp)),
                        stringResource(R.string.common_cancel), 18, Color.Black
                    )
                }
            }
        }
    }
}
