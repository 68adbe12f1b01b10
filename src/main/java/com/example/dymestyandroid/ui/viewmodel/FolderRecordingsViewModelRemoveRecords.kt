/*
 * Wraps the identifiers in a RemoveRecordsRequest and returns the server's response to the caller
 * unprocessed.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.RemoveRecordsRequest

internal suspend fun FolderRecordingsViewModel.removeRecordsOnServer(opsToDelete: List<String>): ApiResponse<Any?> =
    service.removeRecords(RemoveRecordsRequest(opsToDelete))
