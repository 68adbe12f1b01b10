/*
 * Returns the record's operation id from the repository, treating blank as absent.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun RecordDetailViewModel.fetchOperationId(): String? =
    repository.getOperationId(recordId)?.takeIf { it.isNotBlank() }
