/*
 * Builds a bottom sheet that offers three export actions and a cancel button. ShareActionsSheet
 * wraps a column in GlassBottomSheetScaffold. The column holds a rounded card with three ActionRow
 * entries and dividers between them, then a full-width cancel button. The sheet keeps no state and
 * performs no export itself: every tap is forwarded to a lambda from the caller. The same
 * onDismiss is given both to the scaffold and to the cancel button.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.GlassBottomSheetScaffold
import com.example.dymestyandroid.ui.components.layout.CardContentWithDividers
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.borderPrimary
import com.example.dymestyandroid.ui.theme.dividerColor
import com.example.dymestyandroid.ui.theme.primaryBlueDark
import com.example.dymestyandroid.ui.theme.textBlack90
import com.example.dymestyandroid.ui.utils.UiUtil

@Composable
fun ShareActionsSheet(
    onDismiss: () -> Unit,
    onExportAudio: () -> Unit,
    onExportContent: () -> Unit,
    onExportSummary: () -> Unit
) {
    GlassBottomSheetScaffold(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // The card has zero content padding, so each 64dp action row spans the card edge to
            // edge. Its 20dp corners clip the first and last rows.
            CardContentWithDividers(
                shape = RoundedCornerShape(20.dp),
                contentPadding = PaddingValues(0.dp),
                dividerColor = dividerColor,
                dividerThickness = 1.dp,
                horizontalPadding = 56.dp
            ) {
                ActionRow(
                    icon = painterResource(id = R.drawable.ic_export_audio),
                    label = stringResource(id = R.string.record_detail_export_audio),
                    onClick = onExportAudio
                )
                // The 56dp start inset begins the line past the icon box, which ends 48dp into the
                // row (16dp padding plus the 32dp box). The divider therefore runs under the
                // labels but not under the icons. The same inset is repeated for the second
                // divider.
                HorizontalDivider(
                    thickness = 1.dp,
                    color = dividerColor,
                    modifier = Modifier.padding(start = 56.dp)
                )
                ActionRow(
                    icon = painterResource(id = R.drawable.ic_export_content),
                    label = stringResource(id = R.string.record_detail_export_content),
                    onClick = onExportContent
                )
                HorizontalDivider(
                    thickness = 1.dp,
                    color = dividerColor,
                    modifier = Modifier.padding(start = 56.dp)
                )
                ActionRow(
                    icon = painterResource(id = R.drawable.ic_export_summary),
                    label = stringResource(id = R.string.record_detail_export_summary),
                    onClick = onExportSummary
                )
            }
            // This spacer separates the action card from the cancel button by the shared component
            // gap.
            Spacer(modifier = Modifier.height(AppDimens.componentGap))
            // Cancel calls onDismiss directly, so closing the sheet by button and through the
            // scaffold go through one callback. The caller decides what happens in both cases.
            AppButton(
                text = stringResource(id = R.string.common_cancel),
                onClick = onDismiss,
                type = AppButtonType.SECONDARY,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
            )
            // This trailing gap keeps the cancel button off the sheet's bottom edge.
            Spacer(modifier = Modifier.height(AppDimens.componentGap))
        }
    }
}

/**
 * Lays out one tappable row, 64dp tall and full width. It shows a tinted icon inside a 32dp
 * outlined square, a 12dp gap, then the label. The row has no state of its own; a tap only invokes
 * onClick.
 */
@Composable
fun ActionRow(
    icon: Painter,
    label: String,
    onClick: () -> Unit
) {
    // The click modifier is built on the sized modifier before the horizontal padding is chained
    // on. The 16dp side padding therefore sits inside the region passed to noRippleClick.
    Row(
        modifier = UiUtil.noRippleClick(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
            onClick = { onClick() }
        )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .border(
                    BorderStroke(1.dp, borderPrimary),
                    RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no content description. The label text beside it is what names the
            // action.
            Icon(
                painter = icon,
                contentDescription = null,
                tint = primaryBlueDark
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the label all the width left after the side padding, the icon box and
        // the spacer. A long label stays within the row instead of pushing past its end.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = textBlack90,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal
        )
    }
}
