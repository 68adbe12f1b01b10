/*
 * Holds one coroutine Job for the end-of-hold work, or null.
 */
package com.example.dymestyandroid.ui.components.common

import kotlinx.coroutines.Job

internal class EndJobSlot {
    var job: Job? = null
}
