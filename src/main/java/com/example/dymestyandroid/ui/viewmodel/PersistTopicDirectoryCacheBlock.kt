/*
 * Saves the given status and chapters as the topic directory of the model's current record through
 * its repository. Any Throwable from the save is caught and logged with the record id under the
 * "TopicDirectory" tag, so a failed save never reaches the caller.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.RecordingTopicDirectoryChapter
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

internal class PersistTopicDirectoryCacheBlock(
    private val model: RecordDetailViewModel,
    private val status: String?,
    private val chapters: List<RecordingTopicDirectoryChapter>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            model.repository.saveTopicDirectory(model.recordId, status, chapters)
        } catch (e: Throwable) {
            Timber.tag("TopicDirectory").w(e, "%s", "persist failed recordId=" + model.recordId)
        }
    }
}
