/*
 * Holds two fixed composable lambdas for the selected-attachments tray: a full-width row that
 * pairs an add icon with a label, and a small close icon. The close icon takes a BoxScope
 * receiver, so it can only be placed in a Box-based slot. Neither holds state, and each is built
 * once when the object is first used, so callers can pass the same instance on every
 * recomposition.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.TextSecondary

/**
 * Resources are looked up only when a lambda runs inside composition, because stringResource and
 * painterResource are composable calls.
 */
internal object ComposableSingletonsAssistantSelectedAttachmentsTrayKt {
    // "Add file" row shown in the attachment tray.
    internal val `lambda$_1191942715`: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The icon has no content description, so accessibility services skip it and the label
            // beside it carries the meaning. A null colorFilter keeps the drawable's own colours.
            Image(
                painter = painterResource(id = R.drawable.ic_add),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                colorFilter = null,
            )
            // This fixed 6 dp gap separates the 16 dp icon from the label. With Arrangement.Start,
            // both sit against the row's leading edge.
            Spacer(Modifier.width(6.dp))
            // The colour comes from Indigo600 in this package rather than the theme, unlike the
            // close icon's TextSecondary tint.
            Text(
                text = stringResource(R.string.assistant_attachment_add_file),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                color = com.example.dymestyandroid.ui.components.assistant.Indigo600,
            )
        }
    }

    // Close icon used to remove a selected attachment.
    internal val `lambda$_865292392`: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.common_delete),
            tint = TextSecondary,
            modifier = Modifier.size(14.dp)
        )
    }
}
