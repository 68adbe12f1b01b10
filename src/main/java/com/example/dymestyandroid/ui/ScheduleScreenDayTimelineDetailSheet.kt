/*
 * Shows one calendar event's details in a bottom sheet above a dimmed full-screen backdrop. The
 * class holds the event, the shared states and the callbacks, and Content renders them. Tapping
 * the backdrop closes the sheet by clearing detailEventState, except while this event is being
 * deleted. The sheet itself absorbs taps, keeps its height between the given minimum and maximum,
 * and scrolls anything taller.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * 日表示の予定詳細ボトムシート（背景タップで閉じる）
 */
internal class ScheduleScreenDayTimelineDetailSheet(
    private val isDeletingThis: Boolean,
    private val detailEventState: MutableState<CalendarEvent?>,
    private val minDetailSheetHeight: Dp,
    private val maxDetailSheetHeight: Dp,
    private val event: CalendarEvent,
    private val onEditEvent: (CalendarEvent) -> Unit,
    private val deletingEventId: Long?,
    private val onDeleteEvent: (CalendarEvent) -> Unit,
    private val deletePendingForEventIdState: MutableState<Long?>,
    private val gmailBound: Boolean,
    private val outlookBound: Boolean,
    private val context: Context
) {
    /**
     * Children are stacked in order: backdrop, then the blocking layer shown during deletion, then
     * the sheet. Later children sit on top and get taps first.
     */
    @Composable
    fun Content() {
        Box(
            modifier = UiUtil.noRippleClick(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
                onClick = {
                    if (!isDeletingThis) {
                        // Clearing the shared state is how the backdrop closes the sheet. During
                        // deletion the tap is ignored, so the sheet stays open.
                        detailEventState.value = null
                    }
                }
            ),
            contentAlignment = Alignment.BottomCenter
        ) {
            // This full-size layer sits between the backdrop and the sheet. Its empty click
            // handler takes every tap outside the sheet, so none reaches the backdrop's close
            // handler.
            if (isDeletingThis) {
                // 削除中は全体のタップを無効化する
                Box(
                    modifier = UiUtil.noRippleClick(
                        Modifier.fillMaxSize(),
                        onClick = { }
                    )
                )
            }
            // シート内のタップは背景の閉じる処理に渡さない
            Box(
                modifier = UiUtil.noRippleClick(
                    Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .heightIn(
                            min = minDetailSheetHeight,
                            max = maxDetailSheetHeight
                        )
                        .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                        .background(SheetBg),
                    onClick = { }
                ),
                contentAlignment = Alignment.TopStart
            ) {
                // One remembered scroll state goes to both the scrollbar and the content, so the
                // scrollbar follows the same position the content scrolls with.
                val sheetScrollState = rememberScrollState()
                // The inner container repeats the sheet's minimum and maximum height. Content
                // taller than the maximum scrolls instead of growing the sheet.
                WithVerticalScrollbar(
                    scrollState = sheetScrollState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(
                            min = minDetailSheetHeight,
                            max = maxDetailSheetHeight
                        )
                ) {
                    // Deletion flags, callbacks and shared states pass through unchanged. Edit and
                    // delete handling happens inside DayTimelineSheetContent.
                    DayTimelineSheetContent(
                        sheetScrollState = sheetScrollState,
                        event = event,
                        isDeletingThis = isDeletingThis,
                        onEditEvent = onEditEvent,
                        detailEventState = detailEventState,
                        deletingEventId = deletingEventId,
                        onDeleteEvent = onDeleteEvent,
                        deletePendingForEventIdState = deletePendingForEventIdState,
                        gmailBound = gmailBound,
                        outlookBound = outlookBound,
                        context = context
                    )
                }
            }
        }
    }
}
