/*
 * Refreshes membership status after the screen resumes: it waits briefly, then refreshes only if
 * the lifecycle owner is still at least STARTED. The call asks for a token refresh and uses the
 * Resume source, unlike the manual path.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import com.example.dymestyandroid.utils.MembershipRefreshSource
import kotlinx.coroutines.delay

internal suspend fun membershipOnResume(
  lifecycleOwner: LifecycleOwner,
  user: UserPrefs.User,
  membershipManager: SimpleUiStateManager,
  canManualRefresh: State<Boolean>,
  serverRecordTime: MutableState<UserRecordTimeData?>,
  context: Context
) {
  // The 400 ms wait can be cancelled, so cancelling this coroutine during the wait stops the
  // refresh from starting.
  delay(400L)
  // Skip the refresh if the screen is no longer visible after the delay
  if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
    return
  }
  refreshMembershipStatus(
    user = user,
    membershipManager = membershipManager,
    canManualRefresh = canManualRefresh,
    serverRecordTime = serverRecordTime,
    context = context,
    refreshToken = true,
    source = MembershipRefreshSource.Resume,
  )
}
