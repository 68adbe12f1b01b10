/*
 * Restores a record's detail state by running two restore groups at the same time. Results are
 * written into Ref holders shared with the caller. Group A is given emptyRecordState itself, while
 * group B returns a result whose fields are copied into the other Refs only after both groups
 * finish.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.ProcessingStage
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref

private class RecordRestorer(
    private val viewModel: RecordDetailViewModel,
    private val uploadId: String,
    private val appLangDefault: String,
    private val recordSummary: Ref.ObjectRef<String?>,
    private val serverRecordId: Ref.LongRef,
    private val summaryLanguageCode: Ref.ObjectRef<String?>,
    private val loadState: Ref.ObjectRef<ProcessingStage?>,
    private val haveGenerated: Ref.BooleanRef,
    private val isWaitLoadSegments: Ref.BooleanRef,
    private val emptyRecordState: Ref.BooleanRef,
) {
    /**
     * Because coroutineScope is used, a failure in either group cancels the other and is rethrown
     * from run, leaving the Refs below unassigned.
     */
    suspend fun run() = coroutineScope {
        val jobA = async { restoreGroupA(emptyRecordState, viewModel) }
        val jobB = async {
            restoreGroupB(viewModel, uploadId, recordSummary, serverRecordId, summaryLanguageCode, appLangDefault)
        }
        jobA.await()
        val b = jobB.await()
        // Copying happens only after both awaits, so the caller never sees partial group B
        // results.
        recordSummary.element = b.recordSummary
        serverRecordId.element = b.serverRecordId
        summaryLanguageCode.element = b.summaryLanguageCode
        loadState.element = b.loadState
        haveGenerated.element = b.haveGenerated
        isWaitLoadSegments.element = b.isWaitLoadSegments
    }
}
