package com.rennorio.blebridge.rec

/** Cuts the timed session and restarts a fresh one. */
internal suspend fun RecordingService.autoSegmentCut() {
    // Returns only after the cut and fresh restart both return.
    cutTimedSessionAndRestartFresh()
}
