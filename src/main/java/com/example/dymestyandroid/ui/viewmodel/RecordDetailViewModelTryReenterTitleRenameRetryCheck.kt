/*
 * Repeats the repository's auto smart rename done check for this record unchanged.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun RecordDetailViewModel.retryCheckAutoSmartRenameDone(): Boolean {
    return repository.hasAutoSmartRenameDone(recordId)
}
