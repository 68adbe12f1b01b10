/*
 * Shows a long toast with the localized calendar-add failure message, using the manager's context.
 */
package com.example.dymestyandroid.ai.realtime

import android.widget.Toast
import com.example.dymestyandroid.R

internal fun RealtimeVoiceSessionManager.showScheduleCreateFailed() {
    Toast.makeText(context, context.getString(R.string.calendar_add_failed), Toast.LENGTH_LONG).show()
}
