/*
 * Counts AI correction coach showings in private shared preferences; canShow turns false once
 * markShown raises the count to MAX_SHOWS.
 */
package com.example.dymestyandroid.ui.aicorrect

import android.content.Context

class AiCorrectCoachPrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun showCount(): Int = prefs.getInt(COUNT_KEY, 0)

    fun canShow(): Boolean = showCount() < MAX_SHOWS

    fun markShown() {
        val current = showCount()
        // Capped so repeated calls leave it at MAX_SHOWS, e.g. 3 stays 3.
        val next = (current + 1).coerceAtMost(MAX_SHOWS)
        prefs.edit().putInt(COUNT_KEY, next).apply()
    }

    companion object {
        const val MAX_SHOWS = 3
        private const val PREFS_NAME = "ai_correct_coach_new"
        private const val COUNT_KEY = "coach_count_global_new"
    }
}
