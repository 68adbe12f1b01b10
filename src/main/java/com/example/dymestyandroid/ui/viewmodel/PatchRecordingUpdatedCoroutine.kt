/*
 * Hands an updated recording to the view model's applyDurationUpdate, the same path the
 * fresh-recording patch uses, with no other work.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity

/** [FolderRecordingsViewModel.patchRecording] 协程体。 */
internal class PatchRecordingUpdatedCoroutine(
  private val model: FolderRecordingsViewModel,
  private val updated: RecordingEntity,
) {
  fun run() {
    model.applyDurationUpdate(updated)
  }
}
