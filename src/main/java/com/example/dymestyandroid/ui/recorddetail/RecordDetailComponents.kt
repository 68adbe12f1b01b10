/*
 * Supplies the record-detail screen's reusable Compose pieces: a tap-to-toggle circular checkbox,
 * a container whose gradient backdrop depends on the tab, an export sheet built from three action
 * rows that can be disabled, and two blocking dialogs for opening AI chat and for uploading. None
 * of them keeps state of its own. Every checked flag, enabled flag, progress value and click comes
 * in from the caller, and a change only appears once the caller recomposes with new values. The
 * sheet and dialogs sit on the shared glass scaffolds, so closing them always goes back through
 * the caller's callbacks.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.background
import com.example.dymestyandroid.utils.DurationFormatter
import com.example.dymestyandroid.api.RecordingTopicDirectoryController
import com.example.dymestyandroid.api.RecordingTopicDirectoryChapter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.TabIndex
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.AppLoadingIndicator
import com.example.dymestyandroid.ui.components.common.DownloadLinearProgressIndicator
import com.example.dymestyandroid.ui.components.common.GlassBottomSheetScaffold
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.components.common.GlassDialogTitle
import com.example.dymestyandroid.ui.components.common.GlassSecondaryButton
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.backgroundPurple
import com.example.dymestyandroid.ui.theme.dividerColor
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

/** 圆形复选框：选中为 checkedGradient 实心，未选中为 uncheckedBorderColor 边框 + 透明内圈 */
@Composable
fun CircularCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 14.dp,
    borderWidth: Dp = 1.dp,
    uncheckedBorderColor: Color = primaryBlue,
    checkedGradient: Color = primaryBlue,
) {
    // The checkbox never flips itself: a tap reports !checked to onCheckedChange, and the look
    // only changes once the caller passes the new value back in. The two child boxes stack in
    // order, so the ring is drawn over the fill. The fill is inset by 2.dp, so with the default
    // 14.dp size the filled dot is 10.dp wide and leaves a visible gap inside the 1.dp ring.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .noRippleClick(onClick = { onCheckedChange(!checked) }),
        contentAlignment = Alignment.Center
    ) {
        // 背景层：选中时填充颜色，未选中时透明
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(2.dp) // 给内部留一点空隙，模拟圆环样式
                .clip(CircleShape)
                .then(
                    if (checked)
                        Modifier.background(checkedGradient)
                    else
                        Modifier.background(Color.Transparent)
                )
        )
        // 边框层：永远存在
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(CircleShape)
                .border(borderWidth, uncheckedBorderColor, CircleShape)
        )
    }
}

/**
 * Places the content in a full-width column over a vertical gradient that depends on the tab. The
 * when is used as a value, so it must stay exhaustive over TabIndex, and any new tab needs its own
 * branch here.
 */
@Composable
fun CardContainer(mode: TabIndex, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val brush = when (mode) {
        // The eight colour stops are spread evenly at 0, 1/7 … 1. Purple sits at the top and
        // translucent white at 1/7, and the gradient reaches full transparency at 2/7. The tint
        // therefore covers only about the top 29% of the height.
        TabIndex.Content -> Brush.verticalGradient(
            colors = listOf(
                backgroundPurple,
                Color.White.copy(alpha = 0.35f),
                Color.Transparent,
                Color.Transparent,
                Color.Transparent,
                Color.Transparent,
                Color.Transparent,
                Color.Transparent,
            )
        )

        // Keeps the same eight-stop shape but is fully transparent, so the AI summary tab has no
        // tint.
        TabIndex.AISummary -> Brush.verticalGradient(
            colors = List(8){Color.Transparent}
        )
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape = RoundedCornerShape(0.dp))  // 设置圆角
            .background(brush = brush),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The column's own scope is passed as the receiver, so callers can use ColumnScope
            // modifiers such as weight inside content.
            content.invoke(this)
        }
    }
}


@Composable
fun RecordDetailActionRowOverride(
    icon: Painter,
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A disabled row stays in the layout and is only dimmed to 35% opacity, with the enabled flag
    // passed on to the click handler.
    val alpha = if (enabled) 1f else 0.35f
    // The click modifier comes before the padding, so the whole 60.dp row, padding included, is
    // the touch area. The alpha comes last and fades the icon, the label and the chevron together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .noRippleClick(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp)
            .alpha(alpha),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = textPrimary
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the label take all the leftover width, which pushes the chevron to the
        // trailing edge and squeezes long labels before the icons.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal
        )
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFB8BDC5)
        )
    }
}

/**
 * Record detail action sheet: only export audio / transcript / summary.
 */
@Composable
fun RecordDetailShareActionsSheetOverride(
    onDismiss: () -> Unit,
    onExportAudio: () -> Unit,
    onExportContent: () -> Unit,
    onExportSummary: () -> Unit,
    exportAudioEnabled: Boolean = true,
    exportContentEnabled: Boolean = true,
    exportSummaryEnabled: Boolean = true
) {
    // The rows sit on one near-opaque rounded card inside the glass sheet. Dividers go only
    // between rows, so three rows get two dividers.
    GlassBottomSheetScaffold(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AppCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                containerColor = Color.White.copy(alpha = 0.94f),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                RecordDetailActionRowOverride(icon = painterResource(id = R.drawable.ic_export_audio),
                    label = stringResource(R.string.record_detail_export_audio),
                    enabled = exportAudioEnabled,
                    onClick = onExportAudio)
                // The 16.dp horizontal padding insets the divider so it does not reach the card's
                // rounded edges.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp),thickness = 0.8.dp,color = dividerColor.copy(alpha = 0.6f))
                RecordDetailActionRowOverride(icon = painterResource(id = R.drawable.ic_export_content),
                    label = stringResource(R.string.record_detail_export_content),
                    enabled = exportContentEnabled,
                    onClick = onExportContent)
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp),thickness = 0.8.dp,color = dividerColor.copy(alpha = 0.6f))
                RecordDetailActionRowOverride(
                    icon = painterResource(id = R.drawable.ic_export_summary),
                    label = stringResource(R.string.record_detail_export_summary),
                    enabled = exportSummaryEnabled,
                    onClick = onExportSummary)
            }
        }
    }
}

/** Full-screen veil shown while the AI chat is opening. */
@Composable
fun RecordAiChatOpeningOverlay(visible: Boolean) {
    // Returning early removes the dialog from composition entirely. The overlay therefore
    // disappears only when the caller passes visible = false.
    if (!visible) return
    // onDismissRequest does nothing, and both back press and outside taps are turned off. The user
    // cannot close this veil, so it blocks input until the caller hides it.
    GlassDialogScaffold(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        ),
        content = { AppLoadingIndicator() }
    )
}

@Composable
fun UploadOverlayOverride(
    progress: Float,
    isCancelling: Boolean,
    onCancel: () -> Unit,
    onBack: () -> Unit
) {
    // Cleans up the raw progress: NaN or infinite values become 0, and other values are clamped to
    // 0..1. For example, 1.3 becomes 1 and -0.2 becomes 0.
    val progressFlow = progress.takeIf { it.isFinite() }?.coerceIn(0f, 1f)?:0f
    // Unlike the AI overlay, this dialog is shown whenever it is composed. Back press calls onBack
    // rather than onCancel, and outside taps are ignored.
    GlassDialogScaffold(
        onDismissRequest = onBack,
        properties = androidx.compose.ui.window.DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        GlassDialogTitle(stringResource(R.string.record_detail_uploading))
        Spacer(Modifier.height(AppDimens.componentGap))
        // The bar receives the cleaned value through a lambda, so it and the percentage text
        // always agree.
        DownloadLinearProgressIndicator(   // 你项目里自定义的
            progress = { progressFlow },
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .clip(RoundedCornerShape(2.5.dp)),
            Color(0xFF0A1628),
            Color(0xFFE2E6EC)
        )
        Spacer(Modifier.height(AppDimens.componentGap))
        // toInt truncates instead of rounding, so 0.456 shows as 45% and the text only reads 100%
        // once progress reaches exactly 1.
        Text(
            text = "${(progressFlow * 100).toInt()}%",
            color = textSecondary,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(AppDimens.componentGap))
        // While cancelling, the button is disabled and its label switches, which stops onCancel
        // from firing repeatedly until the caller clears isCancelling.
        GlassSecondaryButton(
            text = if (isCancelling) stringResource(R.string.update_cancelling) else stringResource(R.string.common_cancel),
            onClick = onCancel,
            enabled = !isCancelling
        )
    }
}

/** Round entry of the topic directory at the edge of the transcript. */
@Composable
fun RecordDetailTopicDirectoryFab(enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(topStart = 22.dp, bottomStart = 22.dp))
            .background(Color.White)
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.chapters),
            contentDescription = stringResource(R.string.record_detail_topic_directory),
            modifier = Modifier.size(22.dp)
        )
    }
}

/** The chapters of the recording; a tap on one hands it back so playback can jump to its start. */
@Composable
fun RecordDetailTopicDirectoryDialog(
    chapters: List<RecordingTopicDirectoryChapter>,
    onDismiss: () -> Unit,
    onChapterClick: (RecordingTopicDirectoryChapter) -> Unit,
) {
    GlassDialogScaffold(onDismissRequest = onDismiss) {
        GlassDialogTitle(text = stringResource(R.string.record_detail_topic_directory))
        Spacer(modifier = Modifier.height(12.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
        ) {
            chapters.forEach { chapter ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onChapterClick(chapter) }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = DurationFormatter.formatTime(RecordingTopicDirectoryController.seekMsForChapterStart(chapter.start)),
                        color = textSecondary,
                        fontSize = 13.sp,
                        modifier = Modifier.width(56.dp)
                    )
                    Text(
                        text = chapter.title,
                        color = textPrimary,
                        fontSize = 15.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        GlassSecondaryButton(text = stringResource(R.string.common_close), onClick = onDismiss)
    }
}
