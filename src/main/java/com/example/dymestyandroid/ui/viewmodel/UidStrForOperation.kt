/*
 * Returns the record's uid as text, or empty when the record or uid is missing.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun RecordDetailViewModel.uidStrForOperation(): String {
    return repository.getById(recordId)?.uid?.toString().orEmpty()
}
