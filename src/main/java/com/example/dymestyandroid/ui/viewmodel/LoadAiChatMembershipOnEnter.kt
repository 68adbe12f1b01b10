/*
 * Sets the AI chat membership tier on entering record detail: no usable uid settles on STANDARD at
 * once, otherwise a cached tier or STANDARD is shown until refreshAiChatMembershipTier runs.
 */
package com.example.dymestyandroid.ui.viewmodel

import timber.log.Timber

// Without a valid uid the tier falls back to STANDARD; otherwise a cached tier is shown before refreshing.
private suspend fun RecordDetailViewModel.loadAiChatMembershipOnEnter(uid: Long?) {
    // Null, zero or negative uid marks the tier loaded and skips the refresh.
    if (uid == null || uid <= 0L) {
        setState {
            it.copy(
                aiChatMembershipTier = "STANDARD",
                aiChatMembershipReady = true,
            )
        }
        return
    }
    val cached = getCachedAiChatMembershipTier(uid)
    if (cached != null) {
        setState {
            it.copy(
                aiChatMembershipTier = cached,
            )
        }
        Timber.tag("RecordDetailAiChat").d("use cached membership tier on enter: uid=$uid tier=$cached")
    } else {
        setState {
            it.copy(
                aiChatMembershipTier = "STANDARD",
            )
        }
    }
    refreshAiChatMembershipTier(uid, "enter")
}
