/*
 * Requests translation histories through the model's service and yields null instead of
 * propagating any thrown Throwable.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationHistoryListReq
import com.example.dymestyandroid.api.handle

internal suspend fun fetchTranslationHistories(model: RecordTabViewModel) =
  try {
    handle(model.service.listTranslationHistories(TranslationHistoryListReq(1, 20, null)))
  } catch (e: Throwable) {
    null
  }
