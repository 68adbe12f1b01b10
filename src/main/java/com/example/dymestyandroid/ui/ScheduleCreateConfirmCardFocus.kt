/*
 * Opens the schedule page focused on a voice-created draft: the focus is resolved on the IO
 * dispatcher, offered to ScheduleFocusRequest, and only then is the schedule page opened.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceClientActionHandler
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.schedule.ScheduleFocusRequest
import com.example.dymestyandroid.schedule.resolveScheduleCreateFocus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 创建类确认卡：有完整日历权限时在 IO 线程解析排程 focus，再跳转 Schedule 页。
 */
internal suspend fun openScheduleCreateFocus(context: Context, draft: VoiceScheduleCreateDraft) {
    // Without full calendar data access it returns without resolving or navigating.
    if (!hasFullCalendarDataAccess(context)) return
    val focus = withContext(Dispatchers.IO) {
        resolveScheduleCreateFocus(context, draft)
    }
    ScheduleFocusRequest.offer(focus)
    RealtimeVoiceClientActionHandler.openSchedulePage(context)
}
