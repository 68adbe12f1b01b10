/*
 * Reports whether a lifecycle state is at least RESUMED.
 */
package com.example.dymestyandroid.ui

import androidx.lifecycle.Lifecycle

internal suspend fun isLifecycleResumed(state: Lifecycle.State): Boolean =
    state.isAtLeast(Lifecycle.State.RESUMED)
