/*
 * Builds the schedule screen's top bar, with a back action that pops the navigation stack and two
 * icon actions. The first action toggles the calendar between month and year zoom, and the second
 * navigates to the "addMailAccount" route. The caller owns the zoom and selected-date MutableState
 * objects. This code writes the zoom mode directly but changes the date only by calling
 * selectDateDebounced.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.layout.AppTopBar
import java.time.LocalDate

@Composable
internal fun TopBarContent(
    navController: NavHostController,
    today: LocalDate,
    selectDateDebounced: (LocalDate) -> Unit,
    calendarViewMode: MutableState<CalendarZoomMode>,
    selectedDate: MutableState<LocalDate>,
    addMailAccountToolbarIcon: Int,
) {
    AppTopBar(
        title = stringResource(R.string.assistant_schedule_assistant),
        onBackClick = remember(navController) { { navController.popBackStack() } },
        actions = {
            Row {
                // The remembered lambda reads calendarViewMode.value and selectedDate.value when
                // clicked, so it sees the latest values without being recreated each time they
                // change.
                IconButton(
                    onClick = remember(
                        today,
                        selectDateDebounced,
                    ) {
                        {
                            // Toggle month/year zoom, jumping back to today if another date is selected.
                            val nextMode =
                                if (calendarViewMode.value == CalendarZoomMode.MONTH) CalendarZoomMode.YEAR else CalendarZoomMode.MONTH
                            // For example, in MONTH mode with a different date selected, this
                            // requests today and then switches to YEAR. If today is already
                            // selected, only the mode changes.
                            if (selectedDate.value != today) {
                                selectDateDebounced(today)
                            }
                            // The new mode is written right away, while the date change goes
                            // through the callback rather than by assigning selectedDate here.
                            calendarViewMode.value = nextMode
                        }
                    },
                ) {
                    ScheduleScreenChangeMonthIcon(modifier = Modifier.size(18.dp))
                }
                // The route string must match a destination in the navigation graph; otherwise
                // navigate throws at click time.
                IconButton(
                    onClick = remember(navController) {
                        { navController.navigate("addMailAccount") }
                    },
                ) {
                    // The icon resource value is passed through unchanged from the caller.
                    ScheduleScreenAddMailAccountIcon(
                        addMailAccountToolbarIcon = addMailAccountToolbarIcon,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        },
        containerColor = Color.Transparent,
        contentColor = Brand,
    )
}
