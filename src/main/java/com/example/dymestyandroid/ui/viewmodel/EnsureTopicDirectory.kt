/*
 * Ensures the topic directory for an operation id by passing the view model's API client to the
 * controller, and returns its result unchanged.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.RecordingTopicDirectoryController
import com.example.dymestyandroid.api.TopicDirectoryEnsureResult

suspend fun RecordDetailViewModel.ensureTopicDirectory(opId: String): TopicDirectoryEnsureResult =
    RecordingTopicDirectoryController.ensure(api, opId)
