/*
 * Opens the screen for a content search hit: a hit that resolves to a recording goes to its detail
 * screen, and any other hit uses the general hit navigation.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.navigation.NavHostController

import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.data.recordings.RecordingRepository

/**
 * 跳转搜索命中项：能解析到录音实体则进入录音详情，否则按命中项跳转。
 */
suspend fun navigateToSearchHit(
    hit: UserContentSearchHitItemResp,
    uid: Int,
    repo: RecordingRepository,
    match: UserContentSearchFieldMatchResp?,
    ctx: Context,
    navController: NavHostController
) {
    // The lookup gets an empty list here, along with uid and repo.
    val rec = resolveRecordingEntityForSearchHit(hit, emptyList(), uid, repo)
    // With no field match, launchIntent is null and both paths navigate without a search intent.
    val launchIntent = match?.toSearchHitLaunchIntent()
    if (rec != null) {
        guardedNavigateToRecordDetail(ctx, navController, rec.id, launchIntent)
    } else {
        navigateFromContentSearchHit(
            context = ctx,
            navController = navController,
            hit = hit,
            searchIntent = launchIntent
        )
    }
}
