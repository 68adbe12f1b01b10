/*
 * Waits 1.5 seconds, then resumes upload tasks left unfinished at launch.
 */
package com.example.dymestyandroid.ui

import kotlinx.coroutines.delay

internal suspend fun resumeUploadsAfterLaunch() {
    delay(1500)
    RecordingUploadManager.resumeIncompleteTasksAfterLaunch()
}
