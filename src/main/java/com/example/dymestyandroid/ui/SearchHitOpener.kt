/*
 * Opens a content search hit. It first tries to resolve the hit to a local recording from the
 * snapshot list, with the repository and user id also supplied. If that succeeds, it opens the
 * recording detail screen. Otherwise it falls back to navigation based on the hit. Both paths pass
 * the same launch intent, built from the optional field match.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository

/**
 * 能解析到本地 [RecordingEntity] 时进入录音详情；否则按搜索命中导航。
 */
internal suspend fun openSearchHit(
    hit: UserContentSearchHitItemResp,
    itemsSnapshot: List<RecordingEntity>,
    userId: Int,
    recordingRepository: RecordingRepository,
    fieldMatchForChip: UserContentSearchFieldMatchResp?,
    context: Context,
    navController: NavHostController,
) {
    // This call suspends, so the caller must run it in a coroutine. Only a non-null result selects
    // the detail route.
    val local = resolveRecordingEntityForSearchHit(
        hit = hit,
        items = itemsSnapshot,
        uid = userId,
        repo = recordingRepository,
    )
    // This is null when there is no field match, so navigation then gets no search intent.
    val hitChip = fieldMatchForChip?.toSearchHitLaunchIntent()
    if (local != null) {
        guardedNavigateToRecordDetail(
            context = context,
            navController = navController,
            recordId = local.id,
            searchIntent = hitChip,
        )
        // Returning here stops the hit-based fallback from also navigating.
        return
    }
    navigateFromContentSearchHit(
        context = context,
        navController = navController,
        hit = hit,
        searchIntent = hitChip,
    )
}
