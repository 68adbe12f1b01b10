/*
 * Shows a rounded, brand-coloured pill button labelled with the localized "today" string that
 * calls the supplied callback when tapped. It is declared on AnimatedVisibilityScope, so it can
 * only be called from inside that scope's content.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R

@Composable
internal fun AnimatedVisibilityScope.SwitchToMonthButton(
    switchToMonthAtToday: () -> Unit,
    context: Context,
) {
    // The modifier order matters: padding comes first so the outer margin stays unfilled, and clip
    // comes before background so the fill follows the 40dp rounded corners. The remember keyed on
    // the callback keeps the same onClick lambda across recompositions until a different callback
    // is passed.
    TextButton(
        onClick = remember(switchToMonthAtToday) { { switchToMonthAtToday() } },
        modifier = Modifier
            .padding(start = 16.dp)
            .clip(RoundedCornerShape(40.dp))
            .background(Brand),
        colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // The text is coloured white here as well as through contentColor, so the label stays
        // white on the Brand background.
        Text(
            text = context.getString(R.string.today),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
        )
    }
}
