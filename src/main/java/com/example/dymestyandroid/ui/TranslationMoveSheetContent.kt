/*
 * Builds the body of a bottom sheet that moves the selected translation recordings into another
 * folder. It has a "new folder" row, a height-capped list of target rows and a confirm button. The
 * holder class takes the rows, a loading flag and several MutableState objects that its caller
 * owns. Tapping a target row writes that pair into picked; each row reads picked to draw its check
 * mark, and the button reads it to pass the pair's Long? id to vm.moveHistories. After the move,
 * the button closes the sheet and clears the selection and selection mode.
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.theme.CardBackground
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.TranslationFolderRecordingsViewModel

/**
 * Each row pair holds a display name first and a nullable folder id second. The MutableState
 * parameters are shared with the caller, so writes made here change the caller's sheet, folder
 * input, selection and picked row.
 */
internal class TranslationMoveSheetContent(
    private val translationMoveRows: List<Pair<String, Long?>>,
    private val translationMoveTargetsLoading: Boolean,
    private val picked: MutableState<Pair<String, Long?>?>,
    private val vm: TranslationFolderRecordingsViewModel,
    private val translationFolderId: Long,
    private val showTranslationFolderInput: MutableState<Boolean>,
    private val ctx: Context,
    private val showTranslationMoveSheet: MutableState<Boolean>,
    private val selected: MutableState<Set<Long>>,
    private val selectionMode: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        // The outer Row draws only a 1dp PrimaryBlue outline with 18dp corners. The filled
        // 20dp-cornered card and its click handling sit on the inner Row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .border(
                    width = 1.dp,
                    color = PrimaryBlue,
                    shape = RoundedCornerShape(18.dp)
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Row(
                modifier = with(UiUtil) {
                    Modifier
                        .fillMaxWidth()
                        .background(CardBackground, RoundedCornerShape(20.dp))
                        .noRippleClick(onClick = remember { { showTranslationFolderInput.value = true } })
                        .padding(horizontal = 16.dp, vertical = 18.dp)
                },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.icon_folder),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = PrimaryBlue
                )
                Spacer(Modifier.width(14.dp))
                Text(
                    ctx.getString(R.string.file_new_folder),
                    modifier = Modifier.weight(1f),
                    color = PrimaryBlue,
                    fontSize = 16.sp
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        AppLazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 360.dp),
            contentPadding = PaddingValues(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The spinner shows only when there are no rows and loading is still true. If rows
            // already exist, they show even while loading. If the list is empty and loading is
            // false, no item is drawn at all.
            if (translationMoveRows.isEmpty() && translationMoveTargetsLoading) {
                item(key = "translation_move_targets_loading") {
                    TranslationMoveTargetsLoading()
                }
            } else {
                itemsIndexed(
                    items = translationMoveRows,
                    key = { idx, it -> "${idx}_${it.second}_${it.first}" }
                ) { index, item ->
                    TranslationMoveRowContent(index, item, picked)
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        val moveTo = stringResource(R.string.file_move_to)
        // The button stays disabled until a row has been picked, so the click handler never runs
        // with picked.value null.
        PrimaryFullButton(
            text = moveTo,
            enabled = picked.value != null,
            modifier = Modifier.padding(horizontal = 20.dp),
            onClick = {
                val target = picked.value?.second
                showTranslationMoveSheet.value = false
                vm.moveHistories(
                    translationFolderId,
                    selected.value,
                    target
                )
                selected.value = emptySet()
                selectionMode.value = false
            },
        )
        Spacer(Modifier.height(16.dp))
    }
    }
}

/** Placeholder row of the move sheet while its targets load. */
@Composable
private fun TranslationMoveTargetsLoading() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}

/** One move target: folder icon, name and a check mark when it is the picked row. */
@Composable
private fun TranslationMoveRowContent(
    @Suppress("UNUSED_PARAMETER") index: Int,
    item: Pair<String, Long?>,
    picked: MutableState<Pair<String, Long?>?>,
) {
    // Pair equality compares both name and id. Any row equal to the picked pair shows as checked,
    // including duplicates.
    val selected = picked.value == item
    Row(
        modifier = with(UiUtil) {
            // Padding is applied after the click modifier, so the tap area covers the whole card,
            // including its inner padding.
            Modifier
                .fillMaxWidth()
                .background(CardBackground, RoundedCornerShape(20.dp))
                .noRippleClick { picked.value = item }
        }.padding(horizontal = 16.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.icon_folder),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = PrimaryBlue,
        )
        Spacer(Modifier.width(14.dp))
        Text(text = item.first, fontSize = 16.sp, color = PrimaryBlue, modifier = Modifier.weight(1f))
        Icon(
            painter = painterResource(if (selected) R.drawable.ic_check_on_button else R.drawable.ic_check_off),
            contentDescription = null,
            tint = Color.Unspecified,
            modifier = Modifier.size(22.dp),
        )
    }
}
