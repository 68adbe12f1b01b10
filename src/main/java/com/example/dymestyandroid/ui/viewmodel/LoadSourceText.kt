/*
 * Loads the current record's text from the repository by its record id.
 */
package com.example.dymestyandroid.ui.viewmodel

suspend fun RecordDetailViewModel.loadSourceText(): String {
    // A missing record or null text gives an empty string.
    return repository.getById(recordId)?.text.orEmpty()
}
