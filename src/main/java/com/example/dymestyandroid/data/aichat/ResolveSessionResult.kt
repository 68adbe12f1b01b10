/*
 * Carries a resolved session ID together with a session list and total count.
 */
package com.example.dymestyandroid.data.aichat

import com.example.dymestyandroid.api.SessionList

data class ResolveSessionResult(
    val sessionId: String,
    val sessions: List<SessionList>,
    val totalElements: Int,
)
