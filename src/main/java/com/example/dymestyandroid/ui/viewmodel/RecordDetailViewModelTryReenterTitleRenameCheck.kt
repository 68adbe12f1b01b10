/*
 * Asks the repository whether auto smart rename is already done for this record.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun RecordDetailViewModel.checkAutoSmartRenameDone(): Boolean {
    return repository.hasAutoSmartRenameDone(recordId)
}
