package com.example.dymestyandroid.ui.viewmodel

/**
 * One-shot effects for the schedule-mail screen to handle.
 */
sealed class ScheduleMailEffect {
    /** Gmail and/or Outlook authorization was revoked. */
    data class AuthorizationRevoked(val gmail: Boolean, val outlook: Boolean) : ScheduleMailEffect()

    /** Show a Toast with the given message. */
    data class Toast(val message: String) : ScheduleMailEffect()
}
