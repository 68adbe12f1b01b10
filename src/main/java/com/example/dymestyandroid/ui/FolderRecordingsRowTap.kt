/*
 * Handles a plain tap on a recording row. In selection mode it flips that row's id in the selected
 * set; otherwise it opens the recording's detail screen.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.dymestyandroid.data.recordings.RecordingEntity

/** 行点击：选择模式切换选中或进入详情。 */
internal class FolderRecordingsRowTap(
    private val rec: RecordingEntity,
    private val ctx: Context,
    private val navController: NavHostController,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<Long>>,
) : Function0<Unit> {
    override fun invoke() {
        if (selectionMode.value) {
            val sel = selected.value
            // Writing a new set back into the state is what notifies Compose readers.
            selected.value = sel.toggle(rec.id)
        } else {
            guardedNavigateToRecordDetail(ctx, navController, rec.id)
        }
    }
}
