/*
 * Summary pipeline work that can be queued: plain regeneration, a switch to a template id, or
 * regeneration after a content sync.
 */
package com.example.dymestyandroid.ui.recorddetail

/** 待执行的摘要流水线动作 */
sealed interface PendingSummaryPipelineAction {
    data object Regenerate : PendingSummaryPipelineAction

    data class TemplateSwitch(val templateId: Int) : PendingSummaryPipelineAction

    data object ContentSyncRegenerate : PendingSummaryPipelineAction
}
