/*
 * Saves a normalized summary and, if one was resolved, its language for the view model's record.
 */
package com.example.dymestyandroid.ui.viewmodel

internal class RecordDetailSummarySaver(
    private val resolvedLang: String?,
    private val viewModel: RecordDetailViewModel,
    private val normalized: String,
) {
    /**
     * Summary failures are discarded. The result is null when there is no language, else the
     * outcome of the language write.
     */
    internal suspend fun save(): Result<Unit>? {
        runCatching {
            viewModel.repository.saveSummary(viewModel.recordId, normalized)
        }
        return resolvedLang?.let { lang ->
            runCatching { viewModel.repository.saveLanguage(viewModel.recordId, lang) }
        }
    }
}
