/*
 * Maps a list index to the content type of the recording there, which may be null.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.RecordingEntity

class RecentSideSheetContentTypeAt(
    private val contentType: (RecordingEntity) -> Any?,
    private val items: List<RecordingEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
