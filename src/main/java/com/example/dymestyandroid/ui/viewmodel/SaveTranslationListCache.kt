/*
 * Writes a user's folders and, when flagged, histories to TranslationListCache, reading both
 * through Ref holders shared with the caller.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache
import kotlin.jvm.internal.Ref

internal suspend fun saveTranslationListCache(
  folders: Ref.ObjectRef<List<TranslationFolderDto>>,
  appCtx: Context?,
  uidL: Long,
  histories: List<TranslationHistoryItemDto>,
  historiesAuthoritativePersist: Ref.BooleanRef
) {
  // Negative-id folders are dropped, and if none remain no folders are saved; appCtx must be
  // non-null whenever anything is written.
  val toPersist = folders.element.filter { it.id >= 0L }
  if (toPersist.isNotEmpty()) TranslationListCache.saveFolders(appCtx!!, uidL, toPersist)
  if (historiesAuthoritativePersist.element) TranslationListCache.saveHistories(appCtx!!, uidL, histories)
}
