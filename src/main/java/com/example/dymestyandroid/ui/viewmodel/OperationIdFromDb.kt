/*
 * Reads the record's stored operation id, trimmed, or empty when none exists.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun RecordDetailViewModel.operationIdFromDb(): String =
    repository.getOperationId(recordId)?.trim().orEmpty()
