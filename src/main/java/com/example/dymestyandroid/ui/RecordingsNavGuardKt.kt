/*
 * Wraps navigation to recordings screens in RecordingsNavGuard so that repeated taps are ignored
 * while a navigation is pending. Each function first claims the guard and returns false, or does
 * nothing, if it is already held. Folder navigation never releases the guard. The record-history
 * and record-detail paths release it only when RecordingSessionGate refuses or the launched work
 * fails, so after a successful navigation only a later leave() call frees it.
 */
@file:JvmName("RecordingsNavGuardKt")

package com.example.dymestyandroid.ui

import android.content.Context
import android.net.Uri
import androidx.navigation.NavHostController
import com.example.dymestyandroid.recorder.RecordingSessionGate
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun guardedNavigateToFolderRecordings(
    navController: NavHostController,
    folderName: String,
    translationFolderId: Long
): Boolean {
    if (!RecordingsNavGuard.enter()) return false
    // The folder name is URL-encoded so slashes or spaces cannot split the route's path segments.
    val en = Uri.encode(folderName, StandardCharsets.UTF_8.name())
    navController.navigate("folderRecordings/$en/$translationFolderId")
    return true
}

fun guardedNavigateToRecordHistory(
    context: Context,
    navController: NavHostController,
    id: Long,
    durText: String
): Boolean {
    if (!RecordingsNavGuard.enter()) return false
    val ok = RecordingSessionGate.tryNavigateToRecordHistory(context, navController, id, durText)
    // Releasing on refusal keeps the guard from blocking every later tap.
    if (!ok) RecordingsNavGuard.leave()
    return ok
}

internal fun guardedNavigateToRecordDetail(
    context: Context,
    navController: NavHostController,
    recordId: Long,
    searchIntent: SearchHitLaunchIntent? = null
): Boolean {
    if (!RecordingsNavGuard.enter()) return false
    val ok = RecordingSessionGate.tryNavigateToRecordDetail(context, navController, recordId, searchIntent)
    if (!ok) RecordingsNavGuard.leave()
    return ok
}

internal fun launchGuardedNavigateToRecordDetail(
    scope: CoroutineScope,
    context: Context,
    navController: NavHostController,
    recordId: Long,
    searchIntent: SearchHitLaunchIntent? = null,
    prep: suspend () -> Unit = {}
) {
    // The guard is claimed before the coroutine starts, so a second call made before the launch
    // runs is already rejected.
    if (!RecordingsNavGuard.enter()) return
    scope.launch {
        // The guard is released here only when navigation fails or throws
        try {
            prep()
            if (!RecordingSessionGate.tryNavigateToRecordDetail(context, navController, recordId, searchIntent)) {
                RecordingsNavGuard.leave()
            }
        } catch (e: CancellationException) {
            // Release the guard, then rethrow so cancellation still propagates to the scope.
            RecordingsNavGuard.leave()
            throw e
        } catch (e: Exception) {
            RecordingsNavGuard.leave()
        }
    }
}
