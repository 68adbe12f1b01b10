package com.example.dymestyandroid.recorder

import android.content.Context

/**
 * Persists the phone recorder's state in the "rec_state" preferences under the snake_case keys
 * (is_recording, started_at, file_path) that the recording screen's readServiceSp falls back to.
 */
object RecStateStore {
    private const val PREFS = "rec_state"

    fun save(context: Context, isRecording: Boolean, startedAt: Long, filePath: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("is_recording", isRecording)
            .putLong("started_at", startedAt)
            .putString("file_path", filePath.orEmpty())
            .apply()
    }
}
