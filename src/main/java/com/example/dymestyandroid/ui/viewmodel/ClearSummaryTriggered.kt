/*
 * Removes the stored summary-triggered flag for one operation id, using the view model's
 * application context.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.RecordingSummaryTriggerPrefs

internal suspend fun RecordDetailViewModel.clearSummaryTriggeredWork(opId: String){
    RecordingSummaryTriggerPrefs.clearTriggered(appContext, opId)

}
