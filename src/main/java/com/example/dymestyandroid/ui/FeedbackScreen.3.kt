/*
 * Provides the event handlers and pieces of UI for the feedback screen. When the user picks a log
 * day, the choice is written to the screen state and saved through ClientDailyLog. A submit click
 * is checked against the in-progress flag and a click throttle, and only then launches
 * submitFeedback, which drives the progress dialog, overlay and toast through the MutableState
 * holders passed to it. The progress dialog body reads upload percent from a FeedbackUiState
 * snapshot, and the attachment tiles show an add button or a chip with a video thumbnail loaded
 * off the main thread.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
import com.example.dymestyandroid.feedback.FeedbackAttachmentLimits
import com.example.dymestyandroid.logging.ClientDailyLog
import com.example.dymestyandroid.ui.components.common.DownloadLinearProgressIndicator
import com.example.dymestyandroid.ui.components.common.GlassDialogTitle
import com.example.dymestyandroid.ui.components.common.GlassPrimaryButton
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textBlack30
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.viewmodel.FeedbackViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These accessors only get or set the holder's value; a write makes Compose recompose whatever
 * reads that state.
 */
private fun readOffset(state: MutableState<IntOffset>): IntOffset = state.value

private fun writeOffset(state: MutableState<IntOffset>, value: IntOffset) {
    state.value = value
}

private fun readSize(state: MutableState<IntSize>): IntSize = state.value

private fun writeSize(state: MutableState<IntSize>, value: IntSize) {
    state.value = value
}

/**
 * dayIndex must be a valid index into the current day list, or the lookup throws. The new day is
 * applied to the UI state first, then saved, and only then is the picker hidden.
 */
private fun onUploadDaySelected(
    context: Context,
    uploadDays: MutableState<List<String>>,
    selectedDay: MutableState<String>,
    pickerVisible: MutableState<Boolean>,
    dayIndex: Int
) {
    // 选择后将日志日期持久化
    val day = uploadDaysOf(uploadDays)[dayIndex]
    setUploadDay(selectedDay, day)
    ClientDailyLog.saveSelectedUploadDay(context, day)
    setUploadPickerVisible(pickerVisible, false)
}

private fun onSubmitClick(
    isSubmitting: Boolean,
    scope: CoroutineScope,
    submitClickTimeMs: MutableLongState,
    context: Context,
    directionText: String,
    descriptionText: String,
    appScreen: String,
    uploadDayKey: String,
    contactText: String,
    viewModel: FeedbackViewModel,
    attachments: MutableState<List<FeedbackAttachmentFile>>,
    showBlockingProgress: MutableState<Boolean>,
    progressTitle: MutableState<String>,
    transitionOverlayVisible: MutableState<Boolean>,
    switchedToBackground: MutableState<Boolean>,
    backgroundToast: MutableState<String>,
    directionState: MutableState<String>,
    descriptionState: MutableState<String>
) {
    // isSubmitting is the value captured when the click happened, so a press during an active
    // submission does nothing.
    if (isSubmitting) return
    // consumeClick gets the last recorded click time under the key "ui_submit" and a writer to
    // store the new one. When it returns false, the click is dropped before any work starts.
    if (!consumeClick(
            readClickTime(submitClickTimeMs),
            { writeClickTime(submitClickTimeMs, it) },
            "ui_submit"
        )
    ) {
        return
    }
    // The handler returns at once and the submission runs on the given scope. The texts are passed
    // as the values read at click time, while the attachments, progress and overlay states are
    // passed as holders so that submitFeedback can update them as it runs.
    scope.launch {
        submitFeedback(
            context = context,
            directionText = directionText,
            descriptionText = descriptionText,
            appScreen = appScreen,
            uploadDayKey = uploadDayKey,
            contactText = contactText,
            viewModel = viewModel,
            attachments = attachments,
            showBlockingProgress = showBlockingProgress,
            progressTitle = progressTitle,
            transitionOverlayVisible = transitionOverlayVisible,
            switchedToBackground = switchedToBackground,
            backgroundToast = backgroundToast,
            directionState = directionState,
            descriptionState = descriptionState
        )
    }
}

/**
 * The bar reads the percent inside a lambda and turns it into a 0..1 fraction clamped at both
 * ends, so 45 gives 0.45, 130 gives 1.0 and -5 gives 0.0.
 */
@Composable
private fun ColumnScope.uploadProgressContent(
    uploadingTitle: String,
    uploadStateSnapshot: State<FeedbackUiState>,
    uploadInBackgroundLabel: String,
    viewModel: FeedbackViewModel
) {
    GlassDialogTitle(title = uploadingTitle)
    // 进度条：primaryBlue 填充、15% 黑轨道
    DownloadLinearProgressIndicator(
        progress = { (feedbackUiState(uploadStateSnapshot).uploadProgressPercent / 100f).coerceIn(0f, 1f) },
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp)),
        color = primaryBlue,
        trackColor = textBlack30.copy(alpha = 0.15f)
    )
    Spacer(modifier = Modifier.height(AppDimens.componentGap))
    // The label prints the raw uploadProgressPercent without clamping, so it can differ from the
    // bar when the value is outside 0..100.
    val percentLabel = "${feedbackUiState(uploadStateSnapshot).uploadProgressPercent}%"
    Text(
        text = percentLabel,
        modifier = Modifier.fillMaxWidth(),
        color = textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center
    )
    Spacer(modifier = Modifier.height(AppDimens.componentGap))
    // The button hands the upload to viewModel.moveUploadToBackground by method reference, with no
    // extra local state changes.
    GlassPrimaryButton(text = uploadInBackgroundLabel, onClick = viewModel::moveUploadToBackground)
}

/** 附件区「添加」瓦片：80dp 方形液态玻璃 + 居中满图标 */
@Composable
private fun FeedbackAttachmentAddTile(
    enabled: Boolean,
    onClick: () -> Unit
) {
    // When enabled is false the tile is still drawn but ignores taps.
    LiquidGlassSurface(
        modifier = Modifier
            .size(FeedbackAttachTileSize)
            .clickable(enabled = enabled, onClick = onClick),
        cornerRadius = 12.dp,
        childContent = {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Color.Unspecified keeps the drawable's own colours, and the null
                // contentDescription leaves the icon unlabelled for accessibility.
                Icon(
                    painter = painterResource(R.drawable.ic_image_add_tile),
                    contentDescription = null,
                    modifier = Modifier.size(FeedbackAttachTileSize),
                    tint = Color.Unspecified
                )
            }
        }
    )
}

/** 已选附件：液态玻璃底，点击预览 */
@Composable
private fun FeedbackAttachmentChip(
    file: FeedbackAttachmentFile,
    onPreview: () -> Unit,
    onRemove: () -> Unit
) {
    // The context is read during composition so the loader coroutine can use it on the IO
    // dispatcher.
    val context = LocalContext.current
    // 仅视频附件在 IO 线程取缩略图，其余为 null
    val thumbState = produceState(initialValue = null as Bitmap?, file.uri) {
        // produceState restarts whenever file.uri changes and starts from null, so the chip first
        // renders without a thumbnail and updates once the frame arrives.
        value = if (FeedbackAttachmentLimits.isVideo(file.mimeType)) {
            withContext(Dispatchers.IO) {
                loadVideoFrame(context, file)
            }
        } else {
            null
        }
    }
    // A tap anywhere on the tile opens the preview, while removal and the thumbnail are handled
    // inside attachmentChipContent.
    LiquidGlassSurface(
        modifier = Modifier
            .size(FeedbackAttachTileSize)
            .clickable(onClick = onPreview),
        cornerRadius = 12.dp,
        childContent = { attachmentChipContent(file, onRemove, thumbState) }
    )
}

/**
 * One 80dp size is shared by the add tile, its icon and every attachment chip, so they all line up
 * in the same grid.
 */
private val FeedbackAttachTileSize = 80.dp
