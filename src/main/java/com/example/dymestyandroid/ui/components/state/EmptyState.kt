/*
 * Centres a message for a page with nothing to show: a title, an optional smaller line under it
 * (e.g. the error text) and, when both actionText and onAction are given, a button such as
 * "Retry".
 */
package com.example.dymestyandroid.ui.components.state

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary

/**
 * The modifier comes after the optional parameters, so callers that pass it while skipping some of
 * them must name it.
 */
@Composable
fun EmptyState(
    title: String,
    subtitle: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The column fills its parent and centres its children both ways. The 24.dp side padding keeps
    // long centred lines off the screen edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        // Because the check uses isNullOrBlank, a subtitle of only spaces is hidden together with
        // its spacer. The title has no such check and is always drawn.
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(AppDimens.spaceSm))
            Text(
                text = subtitle,
                color = textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
        // Only null is checked, so both values must be present for the button to appear, and
        // either alone shows nothing. An empty actionText with a non-null onAction still draws a
        // button.
        if (actionText != null && onAction != null) {
            // The 20.dp gap above the button is larger than the spaceSm gap above the subtitle.
            Spacer(Modifier.height(20.dp))
            AppButton(
                text = actionText,
                onClick = onAction,
                type = AppButtonType.PRIMARY,
            )
        }
    }
}
