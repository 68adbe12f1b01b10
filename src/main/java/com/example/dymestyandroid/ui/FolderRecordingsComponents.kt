/*
 * Compose list rows for a recordings screen and a translation history list, plus small shared
 * helpers. RecordingRow works out a display duration from three sources: the stored value, a probe
 * of the local file, or transcript segments. It finds the local file path and probes the duration
 * on IO coroutines whose keys are entity fields, writing results into remembered state.
 * TranslationHistoryRow builds one content lambda and places it either in a GlassCard or in a
 * plain rounded box. The other functions are thin wrappers: deprecated formatters, a metadata
 * duration reader, an icon button and a full-width button.
 */
package com.example.dymestyandroid.ui

import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.DownloadLinearProgressIndicator
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.rippleColor
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.theme.textBlack30
import com.example.dymestyandroid.ui.theme.textBlack90
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleCombinedClick
import com.example.dymestyandroid.utils.DateTimeFormatter
import com.example.dymestyandroid.utils.DurationFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows one recording with its name, creation date, optional duration and optional download bar. A
 * tap calls onClick and a long press calls onLongPress, with no ripple. progress is read as a
 * percentage, and the bar appears only for cloud rows whose progress is 0..99.
 */
@Composable
fun RecordingRow(
    entity: RecordingEntity,
    isSelected: Boolean,
    showSelector: Boolean,
    isCloud: Boolean,
    progress: Int?,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    // A stored duration of zero or less counts as missing, so it is null here and the fallbacks
    // below take over.
    val durationMs = entity.durationMs?.takeIf { it > 0 }
    val ctx = LocalContext.current
    // This is keyed on the segments, so it is recomputed only when they change, not on every
    // recomposition.
    val transcribeDurationMs = remember(entity.transcribeSegments) {
        durationMsFromTranscribeSegments(entity.transcribeSegments)
    }

    /** 时长缺失时从本地文件探测 */
    var resolvedDurationMs by remember(entity.id, entity.filePath, entity.durationMs) {
        // Starts as null and is reset whenever the entity id, path or stored duration changes, so
        // a row shown for a new entity never keeps the old probed value.
        mutableStateOf<Long?>(null)
    }
    // Stays null until resolveLocalPath finishes, and is reset when any name or path field
    // changes.
    var effectiveLocalPath by remember(entity.id, entity.filePath, entity.fileName, entity.originalName) {
        mutableStateOf<String?>(null)
    }
    // Path resolution runs on Dispatchers.IO because it may touch the file system. It uses the
    // same keys as the remember above, so the state and the effect restart together.
    LaunchedEffect(entity.id, entity.filePath, entity.fileName, entity.originalName) {
        effectiveLocalPath = withContext(Dispatchers.IO) { resolveEffectiveLocalPath(ctx, entity) }
    }
    // This is false while resolution is pending and also when the result is null or blank.
    val hasLocalFile = !effectiveLocalPath.isNullOrBlank()
    // hasLocalFile is one of the keys, so this effect runs twice on first show. The pass with
    // false returns early, and the pass that follows path resolution (true) probes the file.
    LaunchedEffect(
        entity.id,
        entity.filePath,
        entity.fileName,
        entity.originalName,
        entity.durationMs,
        hasLocalFile,
    ) {
        // A positive stored duration wins: it is copied into state and no probing happens.
        if ((entity.durationMs ?: 0L) > 0L) {
            resolvedDurationMs = entity.durationMs
            return@LaunchedEffect
        }
        // This recomputes the segment duration rather than reading transcribeDurationMs. If the
        // segments give a value, probing is skipped because the display falls back to it.
        if (durationMsFromTranscribeSegments(entity.transcribeSegments) != null) return@LaunchedEffect
        // With no local file there is nothing to probe, and resolvedDurationMs stays null.
        if (!hasLocalFile) return@LaunchedEffect
        // The metadata probe runs off the main thread. Its result replaces the state value and
        // triggers recomposition.
        resolvedDurationMs = withContext(Dispatchers.IO) { resolveRecordingListDurationMsLocal(ctx, entity, isCloud = false) }
    }

    // The order of precedence is stored positive value, then probed value, then transcript value.
    // Example: stored 0, no local file, and segments that give 12000 produce 12000.
    val durationForDisplay = durationMs ?: resolvedDurationMs ?: transcribeDurationMs
    // Null, negative or 100 hides the bar, so a finished download shows no bar. Example: 42 shows
    // a bar filled to 0.42.
    val showProgress = progress?.let { it in 0..99 } == true

    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .height(AppDimens.listRowContent)
            .noRippleCombinedClick(
                onClick = onClick,
                onLongClick = onLongPress,
            ),
        selected = isSelected,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // A renamed recording always shows fileName, even when a title exists.
                    // Otherwise the title is shown, falling back to fileName.
                    Text(
                        text = if (entity.isRenamed) entity.fileName else (entity.title ?: entity.fileName),
                        color = textBlack90,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Inside this branch progress is non-null, because showProgress is true only
                    // when progress is in 0..99. That is why the lambda below can use !!.
                    if (isCloud && showProgress) {
                        Column {
                            DownloadLinearProgressIndicator(
                                { progress!! / 100f },
                                Modifier
                                    .fillMaxWidth()
                                    .height(4.dp)
                                    .clip(RoundedCornerShape(2.dp)),
                                primaryBlue,
                                rippleColor
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(R.drawable.icon_create_time),
                            contentDescription = "created at",
                            modifier = Modifier.size(14.dp)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = formatDate(entity.createdAt),
                            color = textBlack30,
                            fontSize = 12.sp
                        )
                        // The duration icon and text are left out entirely when no source gives a
                        // positive duration.
                        if (durationForDisplay != null && durationForDisplay > 0) {
                            Spacer(modifier = Modifier.width(12.dp))
                            Image(
                                painter = painterResource(R.drawable.icon_record_time),
                                contentDescription = "duration",
                                modifier = Modifier.size(14.dp)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = formatDurationCompact(durationForDisplay),
                                color = textBlack30,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                // The selector icon reflects isSelected. It is only an indicator; selection
                // changes come through onClick and onLongPress.
                if (showSelector) {
                    Spacer(modifier = Modifier.width(12.dp))
                    Image(
                        painter = painterResource(
                            id = if (isSelected) R.drawable.ic_check_on_button else R.drawable.ic_check_off
                        ),
                        contentDescription = if (isSelected) "selected" else "unselected",
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
        }
    }
}

/**
 * Shows one translation history item: its file name, duration in seconds, source and target
 * languages, and creation time. With useGlass false it is drawn on a plain background, which turns
 * to selectedBackground when selected.
 */
@Composable
fun TranslationHistoryRow(
    item: TranslationHistoryItemDto,
    isSelected: Boolean,
    showSelector: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    /** true 时用 [GlassCard]，false 时用普通背景 */
    useGlass: Boolean = true,
) {
    // The ISO timestamp is parsed once per createdAt value. A null result leads to "--" below.
    val createdAtMillis = remember(item.createdAt) { DateTimeFormatter.parseIsoMillis(item.createdAt) }
    val dateText = remember(createdAtMillis) {
        createdAtMillis?.let { DateTimeFormatter.formatDateTime(it, "yyyy-MM-dd HH:mm:ss") } ?: "--"
    }
    // item.duration is in seconds. Null or negative values clamp to 0 before the ×1000, so 75
    // becomes 75000 ms.
    val durationMillis = remember(item.duration) { (item.duration ?: 0).coerceAtLeast(0) * 1000L }
    val durationText = remember(item.duration, durationMillis) {
        // A duration of zero or less shows the literal "0" instead of a formatted value.
        if ((item.duration ?: 0) > 0) formatDurationCompact(durationMillis) else "0"
    }
    // A null or blank file name shows a dash.
    val fileNameDisplay = item.fileName?.takeIf { it.isNotBlank() } ?: "—"
    val context = LocalContext.current
    // The configuration is a key of the remember below, so the language line is rebuilt when the
    // locale or configuration changes.
    val locale = LocalConfiguration.current
    // The localized pair line is compacted first. Then every "->" in the result is replaced with a
    // spaced arrow.
    val languageLine = remember(item.sourceLang, item.targetLang, locale) {
        compactTranslationLanguagePairLine(
            localizedTranslationLanguagePairLine(context, item.sourceLang, item.targetLang)
        ).replace("->", " → ")
    }
    // Both containers below share this one lambda, so the glass row and the plain row keep the
    // same layout.
    val rowContent = @Composable {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name takes the remaining width and is ellipsized, while the duration
                    // group keeps its natural width on the right.
                    Text(
                        text = fileNameDisplay,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        color = textBlack90,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(R.drawable.clock),
                            contentDescription = "duration",
                            modifier = Modifier.size(14.dp),
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = durationText,
                            color = textBlack30,
                            fontSize = 12.sp,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The language group is weighted, so a long language line is ellipsized before
                    // the date is squeezed.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.auto),
                            contentDescription = "translation languages",
                            modifier = Modifier
                                .size(18.dp)
                                .padding(2.dp),
                            contentScale = ContentScale.Fit,
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = languageLine,
                            modifier = Modifier.weight(1f),
                            color = textBlack30,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(R.drawable.icon_create_time),
                            contentDescription = "created at",
                            modifier = Modifier.size(14.dp),
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = dateText,
                            color = textBlack30,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
            if (showSelector) {
                Spacer(modifier = Modifier.width(12.dp))
                Image(
                    painter = painterResource(
                        id = if (isSelected) R.drawable.ic_check_on_button else R.drawable.ic_check_off,
                    ),
                    contentDescription = if (isSelected) "selected" else "unselected",
                    modifier = Modifier.size(22.dp),
                )
            }
        }
    }
    // Both branches use the same height and the same click and long-press handling; only the
    // background differs.
    if (useGlass) {
        GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppDimens.listRowContent)
                .noRippleCombinedClick(
                    onClick = onClick,
                    onLongClick = onLongPress,
                ),
            selected = isSelected,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                rowContent()
            }
        }
    } else {
        // The background comes before the click and padding modifiers. That way it fills the whole
        // row, and the padded area is still part of the click target.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppDimens.listRowContent)
                .background(
                    color = if (isSelected) selectedBackground else cardBackground,
                    shape = RoundedCornerShape(AppDimens.cardCorner),
                )
                .noRippleCombinedClick(
                    onClick = onClick,
                    onLongClick = onLongPress,
                )
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            rowContent()
        }
    }
}

/** 统一日期时间格式化（使用 DateTimeFormatter） */
@Deprecated("使用 DateTimeFormatter.formatDateTime() 替代", ReplaceWith("DateTimeFormatter.formatDateTime(ts)"))
fun formatDate(ts: Long): String = DateTimeFormatter.formatDateTime(ts)

/** 统一时长格式化（使用 DurationFormatter） */
@Deprecated("使用 DurationFormatter.formatDurationCompact() 替代", ReplaceWith("DurationFormatter.formatDurationCompact(ms)"))
fun formatDurationCompact(ms: Long): String = DurationFormatter.formatDurationCompact(ms)

/**
 * Reads a media file's duration in milliseconds on Dispatchers.IO. The retriever is released in
 * finally, even when setDataSource or extraction throws, and any such exception reaches the
 * caller.
 */
suspend fun readDurationMs(path: String): Long {
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(path)
            // If the duration key is missing or its value is not numeric, the result is 0 instead
            // of null.
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } finally {
            r.release()
        }
    }
}

/**
 * Draws a 44dp icon button whose disabled state shows the primary color at 35% alpha.
 */
@Composable
fun ToolIcon(enabled: Boolean, resId: Int, desc: String, onClick: () -> Unit) {
    // onClick is checked against enabled here as well as through IconButton's enabled flag, so a
    // disabled icon never calls it.
    IconButton(
        onClick = { if (enabled) onClick() },
        modifier = Modifier.size(44.dp),
        enabled = enabled
    ) {
        val tint = if (enabled) primaryBlue else primaryBlue.copy(alpha = 0.35f)
        Icon(
            painter = painterResource(id = resId),
            contentDescription = desc,
            modifier = Modifier.size(24.dp),
            tint = tint
        )
    }
}

/**
 * Draws a full-width, 56dp-high primary AppButton with the given text and enabled state.
 */
@Composable
fun PrimaryFullButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The leading arguments are passed by position, so their order must match AppButton's
    // parameter list if that signature changes.
    AppButton(
        text,
        18,
        onClick,
        modifier,
        AppButtonType.PRIMARY,
        enabled,
        fullWidth = true,
        height = 56.dp
    )
}
