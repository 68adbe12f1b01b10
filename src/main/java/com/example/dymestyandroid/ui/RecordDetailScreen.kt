package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.billing.MembershipState
import com.google.gson.Gson

private const val RECORD_DETAIL_EDIT_COACH_VISIBLE = true

private const val RECORD_DETAIL_COACH_ALWAYS_SHOW = false

private fun normalizeAiChatMembershipTier(tierRaw: String?): String = MembershipState.normalizeTier(tierRaw)

/** Reads the locally cached membership tier for [uid]; null when absent or unreadable. */
private fun getCachedAiChatMembershipTier(context: Context, uid: Long): String? = runCatching {
    // A uid of zero or below skips the preferences read entirely and yields null.
    if (uid > 0L) {
        val prefs = context.getSharedPreferences("rennorio_membership", Context.MODE_PRIVATE)
        // Malformed cached JSON throws inside runCatching, so the tier comes back null instead of
        // crashing.
        prefs.getString("membership_$uid", null)
            ?.let { Gson().fromJson(it, UserRecordTimeData::class.java) }
            ?.let { normalizeAiChatMembershipTier(it.tier) }
    } else {
        null
    }
}.getOrNull()
