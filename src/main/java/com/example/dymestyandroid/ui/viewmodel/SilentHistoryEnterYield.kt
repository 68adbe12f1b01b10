package com.example.dymestyandroid.ui.viewmodel

import kotlinx.coroutines.yield

/** 静默同步：让出一次调度。 */
internal suspend fun silentHistoryEnterYield() {
    // Suspends once so other queued coroutines on this dispatcher can run first.
    yield()
}
