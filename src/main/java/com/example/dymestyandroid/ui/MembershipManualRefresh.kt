/*
 * Runs a user-requested membership refresh by passing fixed options to refreshMembershipStatus and
 * tagging the call with the Manual source.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import com.example.dymestyandroid.utils.MembershipRefreshSource

internal suspend fun membershipManualRefresh(
  user: UserPrefs.User,
  membershipManager: SimpleUiStateManager,
  canManualRefresh: State<Boolean>,
  serverRecordTime: MutableState<UserRecordTimeData?>,
  context: Context
) {
  // Differs from membershipOnResume in its flags: this path passes force = true and refreshToken =
  // false, while the resume path passes refreshToken = true and leaves force at its default.
  refreshMembershipStatus(
    user = user,
    membershipManager = membershipManager,
    canManualRefresh = canManualRefresh,
    serverRecordTime = serverRecordTime,
    context = context,
    refreshToken = false,
    force = true,
    source = MembershipRefreshSource.Manual,
  )
}
