/*
 * Builds the body of a conversation-history card and formats ISO timestamps for the list. The
 * composable puts a text column, weighted to fill the row, beside an optional check image. The
 * formatter turns an ISO string into millis and then into a fixed day/month/year label, or null if
 * parsing fails.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.utils.DateTimeFormatter

// Body of a history card: title and optional subtitle, plus a selection mark in selection mode.
@Composable
private fun ColumnScope.HistoryCardContent(
    showCheck: Boolean,
    checked: Boolean,
    title: String,
    subtitle: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With weight 1f this column takes whatever width the check image leaves, so a long title
        // is cut to two lines with an ellipsis rather than pushing the mark out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // An empty subtitle skips both the spacer and the text, so a title-only card has no
            // 6dp gap at its bottom.
            if (subtitle.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = subtitle,
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
        }
        // When showCheck is false no image is drawn and the text column gets the full row width;
        // checked only picks the drawable and its content description.
        if (showCheck) {
            Image(
                painter = painterResource(id = if (checked) R.drawable.ic_check_on_button else R.drawable.ic_check_off),
                contentDescription = if (checked) "selected" else "unselected",
                modifier = Modifier
                    .padding(start = 12.dp)
                    .size(22.dp)
            )
        }
    }
}

private fun formatConversationListTimeFromIso(iso: String): String? {
    // A string that parseIsoMillis cannot read ends here with null, and the formatting step is
    // never reached.
    val ms = DateTimeFormatter.parseIsoMillis(iso) ?: return null
    // The pattern gives a two-digit day and month, a four-digit year, and a 24-hour time.
    return DateTimeFormatter.formatDateTime(ms, "dd/MM/yyyy HH:mm")
}
