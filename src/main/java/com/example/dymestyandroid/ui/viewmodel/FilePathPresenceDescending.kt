/*
 * Orders recordings so those with a non-blank filePath come first, since false sorts before true
 * and the arguments are swapped.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity
import kotlin.comparisons.compareValues

internal class FilePathPresenceDescending : Comparator<RecordingEntity> {
  override fun compare(a: RecordingEntity, b: RecordingEntity): Int =
    compareValues(b.filePath.isNotBlank(), a.filePath.isNotBlank())
}
