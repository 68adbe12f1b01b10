/*
 * Opens a content search hit. It goes to the detail screen of the matching local recording when
 * one resolves, and otherwise navigates from the hit itself. Either way, any field match is
 * carried along as a launch intent.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.navigation.NavHostController

import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.data.recordings.RecordingRepository

private suspend fun openSearchHit(
    ctx: Context,
    navController: NavHostController,
    hit: UserContentSearchHitItemResp,
    match: UserContentSearchFieldMatchResp?,
    uid: Int,
    repo: RecordingRepository
) {
    // The second argument is always an empty list here.
    val localEntity = resolveRecordingEntityForSearchHit(
        hit,
        emptyList(),
        uid,
        repo
    )
    // This is null when no field match was given, and both navigation paths accept that.
    val launchIntent = match?.toSearchHitLaunchIntent()
    if (localEntity != null) {
        guardedNavigateToRecordDetail(ctx, navController, localEntity.id, launchIntent)
    } else {
        navigateFromContentSearchHit(ctx, navController, hit, launchIntent)
    }
}
