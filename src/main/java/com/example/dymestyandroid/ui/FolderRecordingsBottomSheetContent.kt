/*
 * Shows a move-to-folder picker inside a bottom sheet, built from state holders that the caller
 * owns and passes in. Tapping the new-folder entry only raises showFolderInput, and tapping a
 * folder row stores its name in picked. The move button is enabled only while picked holds a name.
 * Confirming closes the sheet through showMoveSheet, then starts moveToFolder in the supplied
 * coroutine scope with the view model, uid, source folder name and selection state.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.FolderRecordingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the modal bottom sheet that moves the selected recordings to another folder.
 */
internal class FolderRecordingsBottomSheetContent(
    private val folders: List<String>,
    private val picked: MutableState<String?>,
    private val scope: CoroutineScope,
    private val viewModel: FolderRecordingsViewModel,
    private val uid: Int,
    private val folderName: String,
    private val showFolderInput: MutableState<Boolean>,
    private val context: Context,
    private val showMoveSheet: MutableState<Boolean>,
    private val selected: MutableState<Set<Long>>,
    private val selectionMode: MutableState<Boolean>,
) {
    /**
     * Because this is a ColumnScope extension, callers must invoke it from inside a column-scoped
     * lambda, such as a bottom sheet's content block.
     */
    @Composable
    fun ColumnScope.Content() {
        // Members of UiUtil can be called without qualification anywhere in this block.
        with(UiUtil) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.height(16.dp))
                // "New folder" entry that opens the folder name input
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .border(width = 1.dp, color = primaryBlue, shape = RoundedCornerShape(18.dp)),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // A tap here only sets showFolderInput to true, and picked and showMoveSheet
                    // stay as they are, so showing the name input is left to whoever observes that
                    // flag.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(color = cardBackground, shape = RoundedCornerShape(20.dp))
                            .noRippleClick { showFolderInput.value = true }
                            .padding(horizontal = 16.dp, vertical = 18.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.icon_folder),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = primaryBlue
                        )
                        Spacer(modifier = Modifier.width(14.dp))
                        Text(
                            text = context.getString(R.string.file_new_folder),
                            modifier = Modifier.weight(1f),
                            color = primaryBlue,
                            fontSize = 16.sp
                        )
                    }
                }
                // The list is capped at 360 dp high, so a long folder list scrolls inside the
                // sheet and does not push the move button off screen.
                Spacer(modifier = Modifier.height(8.dp))
                // Folder list
                AppLazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Selection is checked by string equality against picked, so two folders with
                    // the same name would both appear selected, and either would produce the same
                    // target.
                    items(folders) { f ->
                        val isSelected = picked.value == f
                        // Tapping a row always overwrites picked with that row's name, and tapping
                        // the picked row again does not clear it. Unselected rows get a zero-width
                        // transparent border, so only the picked row shows an outline.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .noRippleClick { picked.value = f }
                                .border(width = if (isSelected) 2.dp else 0.dp, color = if (isSelected) Color(0xFF2850FF) else Color.Transparent, shape = RoundedCornerShape(8.dp))
                                .padding(horizontal = 16.dp, vertical = 18.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = f, fontSize = 18.sp, color = if (isSelected) Color.Black else Color.Gray)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(20.dp))
                // The enabled flag is recomputed on each recomposition from picked, so the button
                // becomes active as soon as any folder row is tapped.
                PrimaryFullButton(
                    stringResource(R.string.file_move_to),
                    picked.value != null,
                    Modifier.padding(horizontal = 20.dp)
                ) { onMoveConfirmed() }
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }

    /**
     * Runs when the move button is clicked, and it returns early if no folder is picked. The sheet
     * is hidden before the move starts, so it closes without waiting for the move to finish.
     * picked is not reset here.
     */
    private fun onMoveConfirmed() {
            val targetFolder = picked.value ?: return
            showMoveSheet.value = false
            // targetFolder is read before launching, so a later change to picked cannot alter the
            // destination of a move already in progress. The work runs in the caller's scope, not
            // in the click handler.
            scope.launch {
                // selected and selectionMode are passed as state holders rather than as their
                // current values.
                moveToFolder(targetFolder, viewModel, uid, folderName, selected, selectionMode)
            }
    }
}
