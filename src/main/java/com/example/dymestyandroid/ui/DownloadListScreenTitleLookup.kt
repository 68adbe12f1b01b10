/*
 * Title lookup of the download list from another version of the repository (findCachedById,
 * findLocalById and entities with name/originalName), which RecordingRepository lacks. The list
 * uses resolveDownloadTitle (ResolveDownloadTitle.kt). Kept out of the build (out-of-build.txt).
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.RecordingRepository

/**
 * Blocking lookup meant to be called from the IO dispatcher. It writes exactly one entry for
 * task.recordingId into titles.
 */
private fun loadTitleInto(
  repository: RecordingRepository,
  task: DownloadTaskInfo,
  titles: MutableMap<Long, String>,
) {
  val cached = repository.findCachedById(task.recordingId)
  // A cached record wins even when both of its names are blank. In that case the result is "#id"
  // and the local lookup is not tried.
  if (cached != null) {
    // name is preferred and originalName is used only when name is null or blank.
    val primary = cached.name?.takeIf { it.isNotBlank() } ?: cached.originalName?.takeIf { it.isNotBlank() }
    // Strips the last extension: "meeting.m4a" becomes "meeting", and "a.b.wav" becomes "a.b". A
    // name without a dot is kept whole, because the missing-delimiter value is the name itself.
    val display = primary?.substringBeforeLast('.', primary) ?: "#${task.recordingId}"
    titles[task.recordingId] = display
    return
  }
  // Reached only when nothing is cached. The local name is used as-is, with no extension
  // stripping, and a missing or blank name gives "#id".
  val localTitle = repository.findLocalById(task.recordingId)?.name?.takeIf { it.isNotBlank() }
  titles[task.recordingId] = localTitle ?: "#${task.recordingId}"
}
