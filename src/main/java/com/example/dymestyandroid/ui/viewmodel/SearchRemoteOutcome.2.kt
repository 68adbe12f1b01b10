package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.HistoryContentSearchOutcome
import com.example.dymestyandroid.ui.runHistoryContentSearch

private suspend fun RecordTabViewModel.searchRemoteOutcome(module: String, raw: String): HistoryContentSearchOutcome {
    // The search type comes from current UI state at call time.
    val typ = _uiState.value.remoteSearchType
    return runHistoryContentSearch(service, module, typ, raw, null)
}
