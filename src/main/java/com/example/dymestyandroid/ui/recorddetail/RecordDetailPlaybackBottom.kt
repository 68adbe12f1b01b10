/*
 * Chooses what the bottom area of a record's detail or translate screen shows, based on a
 * three-way mode: download progress with pause/resume and cancel, a dimmed player look-alike with
 * a download button, or the real player. Each branch renders either inline in a transparent card
 * or inside a glass bottom sheet, chosen by asBottomSheet. The composable owns no playback state.
 * The media player, playing flag, position, duration and speed arrive with setter callbacks and
 * are forwarded unchanged, so the caller must feed updated values back on the next recomposition.
 * Download actions are forwarded the same way, and the progress view reads state and progress only
 * from the DownloadTaskInfo it receives.
 */
package com.example.dymestyandroid.ui.recorddetail

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.audio.TranslationPlaybackWaveforms
import com.example.dymestyandroid.ui.DownloadState
import com.example.dymestyandroid.ui.DownloadTaskInfo
import com.example.dymestyandroid.ui.PlayerCard
import com.example.dymestyandroid.ui.WaveformProgressBar
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.DownloadLinearProgressIndicator
import com.example.dymestyandroid.ui.components.common.GlassBottomSheetScaffold
import com.example.dymestyandroid.ui.components.common.GlassPrimaryButton
import com.example.dymestyandroid.ui.components.common.GlassSecondaryButton
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.audioColor3
import com.example.dymestyandroid.ui.theme.rippleColor
import com.example.dymestyandroid.ui.theme.templateThemeColor
import com.example.dymestyandroid.ui.theme.textBlack30
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.utils.DurationFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * translate / detail 共用：根据「是否已有本地 wav」与「下载进行中」只切换底部区域，不挂其它页语义。
 */
@Composable
fun RecordDetailPlaybackBottom(
    mode: RecordDetailPlaybackBottomMode,
    downloadTask: DownloadTaskInfo?,
    isPresigning: Boolean,
    filePath: String,
    mediaPlayer: MediaPlayer?,
    onMediaPlayer: (MediaPlayer?) -> Unit,
    playing: Boolean,
    onPlaying: (Boolean) -> Unit,
    positionMs: Int,
    onPosition: (Int) -> Unit,
    durationMs: Int,
    onDuration: (Int) -> Unit,
    speed: Float,
    onSpeed: (Float) -> Unit,
    controlsEnabled: Boolean,
    isEditing: Boolean,
    onWaveformScrubbingChanged: ((Boolean) -> Unit)? = {},
    seekMsOnFirstPrepared: Int? = null,
    onConsumedSeekMsOnFirstPrepared: () -> Unit = {},
    waveformLoadScope: CoroutineScope? = null,
    onDownloadClick: () -> Unit,
    onPauseDownload: () -> Unit,
    onResumeDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    /** 标题；asBottomSheet 时显示在底部弹层中。 */
    title: String = "",
    asBottomSheet: Boolean = false,
    sheetExpanded: Boolean = true,
    onDismissSheet: () -> Unit = {},
) {
    // Each call renders exactly one branch, so a mode change on recomposition drops the previous
    // branch's composables from the composition.
    when (mode) {
        RecordDetailPlaybackBottomMode.Downloading -> {
            if (asBottomSheet) {
                // In sheet form a collapsed sheet emits no UI at all, and nothing in this branch
                // touches the download task. The inline form ignores sheetExpanded.
                if (sheetExpanded) {
                    GlassBottomSheetScaffold(
                        onDismiss = onDismissSheet,
                        cornerRadius = 28.dp,
                        horizontalPadding = 12.dp,
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 20.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // A blank or whitespace-only title skips both the text and the spacer
                            // below it, so the progress content starts right at the column's top
                            // padding.
                            if (title.isNotBlank()) {
                                Text(
                                    text = title,
                                    modifier = Modifier.fillMaxWidth(),
                                    color = textPrimary,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Normal,
                                    textAlign = TextAlign.Center,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                Spacer(modifier = Modifier.height(AppDimens.componentGap))
                            }
                            // This is the same progress content as the inline card, but here it
                            // relies on the surrounding column's 20 dp padding instead of its own
                            // modifier.
                            RecordDetailDownloadProgressContent(
                                task = downloadTask,
                                onPause = onPauseDownload,
                                onResume = onResumeDownload,
                                onCancel = onCancelDownload,
                            )
                        }
                    }
                }
            } else {
                // In inline form the padding is passed through the content's modifier parameter
                // rather than set on the card.
                AppCard(
                    modifier = Modifier.fillMaxWidth(),
                    containerColor = Color.Transparent,
                ) {
                    RecordDetailDownloadProgressContent(
                        task = downloadTask,
                        onPause = onPauseDownload,
                        onResume = onResumeDownload,
                        onCancel = onCancelDownload,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 14.dp),
                    )
                }
            }
        }
        // No local file exists yet, so the player layout is built from placeholder data and the
        // only live action is the download click.
        RecordDetailPlaybackBottomMode.NeedDownload -> {
            if (asBottomSheet) {
                if (sheetExpanded) {
                    // A known positive duration is kept, and zero or negative falls back to the
                    // placeholder. For example, durationMs = 0 gives dur = 180_000, while 95_000
                    // stays 95_000.
                    val dur = durationMs.takeIf { it > 0 } ?: NEED_DOWNLOAD_DURATION_PLACEHOLDER_MS
                    // 固定种子，占位波形在重组间保持一致
                    val placeholderSamples = remember { TranslationPlaybackWaveforms.randomSinePlaceholder(seed = 0x0ACDBA11) }
                    GlassBottomSheetScaffold(
                        onDismiss = onDismissSheet,
                        cornerRadius = 28.dp,
                        horizontalPadding = 12.dp,
                    ) {
                        // Arguments are positional, so reordering DetailPlayerSheetContent's
                        // parameters would silently rebind them. The only non-constant values
                        // passed are title, dur, speed, the combined !isPresigning && !isEditing
                        // flag and onDownloadClick.
                        DetailPlayerSheetContent(
                            title,
                            0,
                            dur,
                            false,
                            speed,
                            !isPresigning && !isEditing,
                            false,
                            onDownloadClick,
                            { },
                        ) {
                            // The waveform's progress is pinned at 0 and seeking is ignored. It is
                            // drawn at 55% opacity so it reads as unavailable.
                            WaveformProgressBar(
                                sourceAmps = placeholderSamples,
                                player = null,
                                positionMs = 0,
                                durationMs = dur,
                                playing = false,
                                onSeek = { },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .alpha(0.55f),
                            )
                        }
                    }
                }
            } else {
                // The inline bar receives the raw durationMs and applies the same fallback
                // duration itself.
                RecordDetailNeedDownloadPlayerBar(
                    enabled = !isPresigning && !isEditing,
                    durationMs = durationMs,
                    speed = speed,
                    onDownloadClick = onDownloadClick,
                )
            }
        }
        // With a local file available, every playback input and callback goes to PlayerCard
        // together with the sheet flags. Unlike the other branches, this one does not check
        // sheetExpanded here.
        RecordDetailPlaybackBottomMode.Playback -> {
            val playerAsSheet = asBottomSheet
            PlayerCard(
                filePath = filePath,
                mediaPlayer = mediaPlayer,
                onMediaPlayer = onMediaPlayer,
                playing = playing,
                onPlaying = onPlaying,
                positionMs = positionMs,
                onPosition = onPosition,
                durationMs = durationMs,
                onDuration = onDuration,
                speed = speed,
                onSpeed = onSpeed,
                controlsEnabled = controlsEnabled,
                isEditing = isEditing,
                onWaveformScrubbingChanged = onWaveformScrubbingChanged ?: {},
                seekMsOnFirstPrepared = seekMsOnFirstPrepared,
                onConsumedSeekMsOnFirstPrepared = onConsumedSeekMsOnFirstPrepared,
                scope = waveformLoadScope,
            )
        }
    }
}

/**
 * Fallback length in milliseconds, used when no positive duration is known yet. It gives the
 * dimmed waveform and the end time label a nonzero length.
 */
private const val NEED_DOWNLOAD_DURATION_PLACEHOLDER_MS = 180_000

/**
 * Inline player look-alike shown before the audio is downloaded. It has a download button, a
 * dimmed waveform, the current speed as text, and time labels from 0 to the duration.
 */
@Composable
private fun RecordDetailNeedDownloadPlayerBar(
    enabled: Boolean,
    durationMs: Int,
    speed: Float,
    onDownloadClick: () -> Unit,
) {
    // For example, durationMs = -1 gives 180_000, while 42_000 is used as is for both the end
    // label and the waveform length.
    val duration = durationMs.takeIf { it > 0 } ?: NEED_DOWNLOAD_DURATION_PLACEHOLDER_MS
    // 固定种子，占位波形在重组间保持一致
    val placeholderSamples = remember { TranslationPlaybackWaveforms.randomSinePlaceholder(seed = 0x0ACDBA11) }
    // Formats the speed with one decimal in the device locale plus an X suffix. For example, 1.5f
    // gives 1.5X and 2f gives 2.0X, and locales with a comma decimal separator yield 1,5X.
    val speedLine = String.format(Locale.getDefault(), "%.1f", speed) + "X"
    // The icon's tint is Unspecified, so it keeps its own colors. Dimming it to half opacity is
    // the only visual sign that the button is disabled.
    val iconAlpha = if (enabled) 1f else 0.5f
    AppCard(
        modifier = Modifier.fillMaxWidth(),
        containerColor = Color.Transparent,
    ) {
        // Height is clamped between 70 and 80 dp, so the bar's size does not follow its content
        // beyond that range.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 70.dp, max = 80.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp)
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This is the bar's only interactive element, and it is disabled while presigning
                // or editing because the caller passes !isPresigning && !isEditing.
                IconButton(
                    onClick = onDownloadClick,
                    modifier = Modifier.size(40.dp),
                    enabled = enabled,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.start_button),
                        contentDescription = stringResource(R.string.record_detail_download),
                        modifier = Modifier
                            .size(60.dp)
                            .alpha(iconAlpha),
                        tint = Color.Unspecified,
                    )
                }
                // weight(1f) lets the waveform fill whatever width the button and speed text
                // leave. Progress stays at 0 and taps do nothing.
                WaveformProgressBar(
                    sourceAmps = placeholderSamples,
                    player = null,
                    positionMs = 0,
                    durationMs = duration,
                    playing = false,
                    onSeek = { },
                    modifier = Modifier
                        .weight(1f)
                        .alpha(0.5f),
                )
                // Speed is display-only here, with no control to change it before the download.
                Text(
                    text = speedLine,
                    color = audioColor3.copy(alpha = 0.5f),
                    fontSize = 14.sp,
                )
            }
            // The labels are indented 56 dp from the start, and SpaceBetween pushes them to
            // opposite ends of the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 56.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The start label is always 0 because nothing can play yet.
                Text(
                    text = DurationFormatter.formatTime(0),
                    color = textBlack30,
                    fontSize = 14.sp,
                )
                // The end label uses the same fallback duration as the waveform, so both agree
                // when durationMs is unknown.
                Text(
                    text = DurationFormatter.formatTime(duration),
                    color = textBlack30,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/**
 * Shows a status line, a progress bar, and Cancel plus Pause/Resume buttons for a download task. A
 * null task is shown with the downloading text, an empty bar and Pause as the primary action.
 */
@Composable
private fun RecordDetailDownloadProgressContent(
    task: DownloadTaskInfo?,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state = task?.state
    val percent = task?.progressPercent ?: 0
    // Only Downloading and Paused show real progress, and any other state or a null task draws an
    // empty bar.
    val active = state == DownloadState.Downloading || state == DownloadState.Paused
    // Paused gets its own text, and every other state, including null, falls through to the
    // downloading wording.
    val statusText = when (state) {
        // A percent above 0 fills the with-percent string, for example 42. A percent of 0, which
        // includes a null task, uses the plain downloading string.
        DownloadState.Downloading -> if (percent > 0) {
            stringResource(R.string.download_status_with_percent, percent)
        } else {
            stringResource(R.string.download_status_downloading)
        }
        DownloadState.Paused -> stringResource(R.string.download_status_paused)
        else -> stringResource(R.string.download_status_downloading)
    }
    // The primary button toggles: Resume while paused, and Pause in every other state, including
    // null.
    val primaryText = when (state) {
        DownloadState.Paused -> stringResource(R.string.download_resume)
        else -> stringResource(R.string.download_pause)
    }
    // The click handler follows the same Paused check as the label, so the label and the action
    // always match.
    val primaryClick = if (state == DownloadState.Paused) onResume else onPause
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = statusText,
                color = textBlack30,
                fontSize = 12.sp,
            )
            // The lambda reads task.progress only when the indicator calls it and clamps the value
            // to 0..1, so 1.2 shows a full bar and -0.1 an empty one. It is rebuilt only when
            // active or task changes.
            val progressProvider: () -> Float = remember(active, task) {
                { (if (active && task != null) task.progress else 0f).coerceIn(0f, 1f) }
            }
            // A 4 dp tall bar with a 2 dp corner radius, which makes both ends fully rounded.
            DownloadLinearProgressIndicator(
                progress = progressProvider,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = templateThemeColor,
                trackColor = rippleColor,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel is always offered, even for a null or inactive task. The weight(1f) on both
            // buttons splits the row width evenly.
            GlassSecondaryButton(
                text = stringResource(R.string.common_cancel),
                onClick = onCancel,
                modifier = Modifier.weight(1f),
            )
            GlassPrimaryButton(
                text = primaryText,
                onClick = primaryClick,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
