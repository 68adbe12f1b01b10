/*
 * Initializes the RTC engine with the given app id, then logs how long that took, measured from
 * the caller's start time.
 */
package com.example.dymestyandroid.ai.realtime

import android.os.SystemClock

/** Runs concurrently with the create-session HTTP request. */
internal suspend fun startRtcInitializeInParallel(
    facade: AgoraRtcEngineFacade,
    appId: String,
    started: Long,
) {
    facade.initialize(appId)
    // The started value must come from SystemClock.elapsedRealtime for this difference to be
    // meaningful.
    VoiceRtcDiag.key(
        "VoiceRtc",
        "RTC_PREINIT ready elapsedMs=${SystemClock.elapsedRealtime() - started} parallel_with=create_http",
    )
}
