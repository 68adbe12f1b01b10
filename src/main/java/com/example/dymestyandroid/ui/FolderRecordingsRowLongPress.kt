/*
 * Starts multi-select when a row is long-pressed.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.data.recordings.RecordingEntity

/** 行长按：进入选择模式并加入选中。 */
internal class FolderRecordingsRowLongPress(
    private val rec: RecordingEntity,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<Long>>,
) : Function0<Unit> {
    override fun invoke() {
        if (!selectionMode.value) {
            selectionMode.value = true
        }
        // Unlike a tap, this only ever adds the id. On a repeat long press the id is already in
        // the set, so plus leaves the set unchanged.
        val sel = selected.value; selected.value = sel + rec.id
    }
}
