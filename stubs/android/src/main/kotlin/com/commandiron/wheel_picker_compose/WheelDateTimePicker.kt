/*
 * Stand-in for WheelPickerCompose's WheelDateTimePicker (com.github.commandiron:WheelPickerCompose
 * 1.1.11, served only from jitpack). A plain picker with three steppers (date, hour, minute): each
 * step moves the value, clamps it to [minDateTime]..[maxDateTime] and reports it through
 * [onSnappedDateTime], as the wheel does when it snaps. Only the parameters the app passes exist.
 */
package com.commandiron.wheel_picker_compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Shows the clamped value in three steppers. ▲ moves one day, hour or minute earlier and ▼ moves
 * it later. A step that the bounds clamp back to the current value, such as ▼ at maxDateTime,
 * changes nothing and reports nothing.
 */
@Composable
fun WheelDateTimePicker(
    modifier: Modifier = Modifier,
    startDateTime: LocalDateTime = LocalDateTime.now(),
    minDateTime: LocalDateTime = LocalDateTime.MIN,
    maxDateTime: LocalDateTime = LocalDateTime.MAX,
    onSnappedDateTime: (LocalDateTime) -> Unit = {},
) {
    var current by remember { mutableStateOf(startDateTime.coerceIn(minDateTime, maxDateTime)) }
    fun step(next: LocalDateTime) {
        val clamped = next.coerceIn(minDateTime, maxDateTime)
        if (clamped != current) {
            current = clamped
            onSnappedDateTime(clamped)
        }
    }
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Stepper("date", current.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
            onUp = { step(current.minusDays(1)) }, onDown = { step(current.plusDays(1)) })
        Stepper("hour", "%02d".format(current.hour),
            onUp = { step(current.minusHours(1)) }, onDown = { step(current.plusHours(1)) })
        Stepper("minute", "%02d".format(current.minute),
            onUp = { step(current.minusMinutes(1)) }, onDown = { step(current.plusMinutes(1)) })
    }
}

@Composable
private fun Stepper(tag: String, text: String, onUp: () -> Unit, onDown: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("▲", fontSize = 18.sp, modifier = Modifier.testTag("wheel_${tag}_prev").clickable(onClick = onUp).padding(6.dp))
        Text(text, fontSize = 20.sp, modifier = Modifier.testTag("wheel_$tag").padding(4.dp))
        Text("▼", fontSize = 18.sp, modifier = Modifier.testTag("wheel_${tag}_next").clickable(onClick = onDown).padding(6.dp))
    }
}
