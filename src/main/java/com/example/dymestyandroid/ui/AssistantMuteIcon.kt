/*
 * Renders the assistant call's mute toggle glyph at 20dp in textDark, choosing both the drawable
 * and the spoken label from the muted flag.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.textDark

@Composable
fun AssistantMuteIcon(isMuted: State<Boolean>) {
    Icon(
        painter = painterResource(if (isMuted.value) R.drawable.icon_off else R.drawable.icon_on),
        contentDescription = stringResource(
            if (isMuted.value) R.string.assistant_call_unmute_cd else R.string.assistant_call_mute_cd,
        ),
        modifier = Modifier.size(20.dp),
        tint = textDark,
    )
}
