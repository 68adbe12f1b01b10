/*
 * Reads the stored record's language by recordId; null if no record.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun RecordDetailViewModel.storedLanguage(): String? = repository.getById(recordId)?.language
