/*
 * Suspend predicate that is true when a lifecycle state is at least RESUMED.
 */
package com.example.dymestyandroid.ui

import androidx.lifecycle.Lifecycle

internal val isAtLeastResumed: suspend (Lifecycle.State) -> Boolean = { state ->
    state.isAtLeast(Lifecycle.State.RESUMED)
}
