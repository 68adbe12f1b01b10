/*
 * Builds list rows for a Compose screen: a private tappable recording row, and a folder row with
 * an icon, a name and an item count. Both draw inside a bordered GlassCard whose height is
 * AppDimens.listRowContent. The folder row keeps one remembered boolean that drives both the
 * card's selected look and a GlassDialogScaffold. A long press sets it, a dismiss request clears
 * it, and folderRowDialog builds the dialog content from the same state holder.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textBlack20
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleCombinedClick

/**
 * A tap anywhere on the card goes to onClick through noRippleClick, so no ripple shows; this row
 * keeps no state of its own.
 */
@Composable
private fun GetLocalRecordingListItem(
    onClick: () -> Unit,
) {
    GlassCard(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(AppDimens.listRowContent)
                .noRippleClick(onClick = { onClick() }),
        showBorder = true,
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
        isSelected = showDialog.value,
        showBorder = true,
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
