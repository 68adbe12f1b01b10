/*
 * Maps a list index to the key of the recording at that position.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.RecordingEntity

class RecentSideSheetKeyAt(
    private val key: (RecordingEntity) -> Any,
    private val items: List<RecordingEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
