package com.rennorio.blebridge.rec

import kotlinx.coroutines.delay

import timber.log.Timber

/** Delayed retry that switches to glasses mic if currently on phone mic and glasses are connected. */
internal suspend fun RecordingService.glassesSwitchRetry(delayMs: Long) {
    delay(delayMs)
    // Rechecked after the delay, since state may change while suspended; any failed check skips
    // the switch.
    if (didAutoSwitchToGlassesMic) return
    if (!usingPhoneMic) return
    if (capturePipeline == null || sessionStartedAt <= 0) return
    if (!isGlassesConnected()) return
    Timber.tag(TAG).i("👓 switch glasses: retry#$glassesSwitchRetryCount after ${delayMs}ms")
    switchToGlassesMicWork()
}
