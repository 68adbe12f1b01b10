/*
 * Looks up the record and gives its uid as a string, or empty if absent.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun RecordDetailViewModel.uidStrFromRecord(): String {
    val record = repository.getById(recordId)
    return record?.uid?.toString().orEmpty()
}
