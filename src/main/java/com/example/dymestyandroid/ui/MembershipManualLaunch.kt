/*
 * Starts a manual membership refresh without suspending the caller by launching
 * membershipManualRefresh in the supplied scope, so the refresh runs and is cancelled with that
 * scope.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.state.SimpleUiStateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun membershipManualLaunch(
  membershipRefreshScope: CoroutineScope,
  user: UserPrefs.User,
  membershipManager: SimpleUiStateManager,
  canManualRefresh: State<Boolean>,
  serverRecordTime: MutableState<UserRecordTimeData?>,
  context: Context
) {
  // Returns once the coroutine is launched; an exception thrown by the refresh goes to the scope's
  // exception handling, not to this caller.
  membershipRefreshScope.launch {
    membershipManualRefresh(
      user = user,
      membershipManager = membershipManager,
      canManualRefresh = canManualRefresh,
      serverRecordTime = serverRecordTime,
      context = context,
    )
  }
}
