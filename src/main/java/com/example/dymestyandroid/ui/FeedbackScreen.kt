/*
 * Helpers for a Compose feedback screen. They turn picked media URIs into attachments capped at
 * five, map attachment failures to toast messages, debounce the button that opens the consent
 * dialog, reset the screen and navigate back, and draw the attachment picker buttons. All screen
 * state lives in MutableState holders passed in by the caller and reached through small read and
 * set wrappers. addUris re-reads the current list for each file and writes each accepted file
 * back as it loads. submitFeedback only raises the consent flag; it sends nothing itself.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
import com.example.dymestyandroid.feedback.FeedbackAttachmentUploadException
import com.example.dymestyandroid.feedback.FeedbackAttachmentValidationError
import com.example.dymestyandroid.ui.viewmodel.FeedbackUiState
import com.example.dymestyandroid.logging.AlignDiag
import com.example.dymestyandroid.ui.viewmodel.FeedbackViewModel
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonColors
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.logging.ClientDailyLog
import com.example.dymestyandroid.ui.components.common.GlassDialogButtonRow
import com.example.dymestyandroid.ui.components.common.GlassDialogTitle
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.buttonGray
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.example.dymestyandroid.feedback.FeedbackAttachmentLimits
import com.example.dymestyandroid.ui.components.common.DownloadLinearProgressIndicator
import com.example.dymestyandroid.ui.components.common.GlassPrimaryButton
import com.example.dymestyandroid.ui.theme.textBlack30
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.compose.foundation.text.BasicTextField
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.TextSecondary
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.platform.LocalDensity
import com.example.dymestyandroid.ui.components.common.GlassOverlay
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.dividerColor

/** Kind of feedback the form sends: BUG goes out as 0, SUGGEST as 1. */
enum class Type { BUG, SUGGEST }

private fun toastForAttachmentError(
    unsupportedMsg: String,
    tooManyMsg: String,
    fileTooLargeMsg: String,
    totalTooLargeMsg: String,
    ctx: Context,
    err: Throwable,
) {
    // Only a LocalValidation exception carries a specific error. Any other throwable gives null
    // here and falls through to the unsupported-type message.
    val localError =
        (err as? FeedbackAttachmentUploadException.LocalValidation)?.error
    val msg = when (localError) {
        FeedbackAttachmentValidationError.TOO_MANY -> tooManyMsg
        FeedbackAttachmentValidationError.FILE_TOO_LARGE -> fileTooLargeMsg
        FeedbackAttachmentValidationError.TOTAL_TOO_LARGE -> totalTooLargeMsg
        FeedbackAttachmentValidationError.UNSUPPORTED_MEDIA, null -> unsupportedMsg
    }
    ToastUtils.showShort(ctx, msg)
}

// Loads the picked files one by one on the IO dispatcher, keeping at most 5 attachments.
internal fun addUris(
    scope: CoroutineScope,
    ctx: Context,
    tooManyMsg: String,
    viewModel: FeedbackViewModel,
    attachments: MutableState<List<FeedbackAttachmentFile>>,
    unsupportedMsg: String,
    fileTooLargeMsg: String,
    totalTooLargeMsg: String,
    uris: List<Uri>,
) {
    if (uris.isEmpty()) return
    scope.launch {
        // This copy is re-read from the state on each pass, so files accepted earlier in the loop
        // count toward the limit. For example, with 3 files present and 4 picked, two files that
        // load successfully bring the size to 5, and the third pass toasts and stops. A failed
        // file does not raise the count.
        for (uri in uris) {
            val working = readAttachments15(attachments)
            if (working.size >= 5) {
                AlignDiag.i("FEEDBACK_ATTACH", "ui_too_many count=${working.size}")
                ToastUtils.showShort(ctx, tooManyMsg)
                break
            }
            // The read runs on the IO dispatcher, off the main thread. The working list is passed
            // in so that each attempt sees the files already accepted in this batch.
            val result = withContext(Dispatchers.IO) { resolveAttachmentResult(ctx, uri, working) }
            // A failure only shows a toast; the loop moves on to the next URI.
            result.exceptionOrNull()?.let { err ->
                toastForAttachmentError(
                    unsupportedMsg, tooManyMsg, fileTooLargeMsg,
                    totalTooLargeMsg, ctx, err,
                )
            }
            result.getOrNull()?.let { file ->
                AlignDiag.i(
                    "FEEDBACK_ATTACH",
                    "ui_add clientFileId=${file.clientFileId} " +
                        "fileName=${file.fileName} mime=${file.mimeType}",
                )
                setAttachments(attachments, readAttachments15(attachments) + file)
                // Each accepted file invalidates the current submission id, tagged with the reason
                // "attachment_added".
                viewModel.invalidateSubmissionId("attachment_added")
            }
        }
        // Each accepted file was added to the current state as it loaded. The count logged next is
        // read back from that state.
        AlignDiag.i("FEEDBACK_ATTACH", "ui_attachments_count=${readAttachments15(attachments).size}")
    }
}

/** Rejects a click within 800 ms of the last accepted one; otherwise records the click time. */
internal fun consumeClick(
    lastClickMs: Long,
    update: (Long) -> Unit,
    label: String,
): Boolean {
    val now = android.os.SystemClock.elapsedRealtime()
    val delta = now - lastClickMs
    // Rejected clicks do not update the stored time, so the 800 ms window is measured from the
    // last accepted click. For example, last 10000 and now 10500 gives a delta of 500, which
    // returns false and keeps 10000.
    if (delta < 800L) {
        AlignDiag.i("FEEDBACK_ATTACH", "${label}_debounced dt=${delta}ms")
        return false
    }
    update(now)
    return true
}

internal fun submitFeedback(
    submitting: Boolean,
    showConsent: MutableState<Boolean>,
    lastClickMs: MutableLongState,
) {
    // Nothing happens while a submission is running or the consent dialog is already open.
    // Otherwise the click is debounced before the dialog flag is set.
    if (submitting || readConsentDialogOpen(showConsent)) return
    if (consumeClick(
            lastClickMs = lastClickMs.longValue,
            update = { lastClickMs.longValue = it },
            label = "ui_open_consent",
        )
    ) {
        setConsentDialogOpen(showConsent, true)
    }
}

internal fun resetAndPop(
    viewModel: FeedbackViewModel,
    navController: NavHostController,
    attachments: MutableState<List<FeedbackAttachmentFile>>,
) {
    // The view model is reset and the attachment list is cleared before popping, so the screen's
    // state is emptied before it leaves the back stack.
    viewModel.reset()
    setAttachments(attachments, emptyList())
    navController.popBackStack()
}

/**
 * Every picker button first hides the picker and then starts its launcher. Each click lambda is
 * remembered with its launcher as the key, so it is rebuilt only when that launcher changes. The
 * close button only hides the picker.
 */
@Composable
internal fun ColumnScope.attachmentButtons(
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    pickVideo: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    pickAudio: ManagedActivityResultLauncher<Array<String>, *>,
    showPicker: MutableState<Boolean>,
) {
    TextButton(
        onClick = remember(pickImage) {
            { showPicker.value = false
                pickImage.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                ) }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(labelImage) }
    TextButton(
        onClick = remember(pickVideo) {
            { showPicker.value = false
                pickVideo.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly),
                ) }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(labelVideo) }
    TextButton(
        onClick = remember(pickAudio) {
            { showPicker.value = false
                pickAudio.launch(
                    arrayOf("audio/mpeg", "audio/mp4", "audio/wav", "audio/*"),
                ) }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(labelAudio) }
    TextButton(
        onClick = remember { { showPicker.value = false } },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(labelClose) }
}

// Accessors for the screen's state holders.

internal fun readType3(s: MutableState<Type>): Type = s.value

private fun readFlag6(s: MutableState<Boolean>): Boolean = s.value

private fun setFlag7(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readText9(s: MutableState<String>): String = s.value

private fun readText12(s: MutableState<String>): String = s.value

/**
 * addUris reads this holder both to seed its working list and to log the final count.
 */
internal fun readAttachments15(
    s: MutableState<List<FeedbackAttachmentFile>>,
): List<FeedbackAttachmentFile> = s.value

internal fun readAttachSheetOpen(s: MutableState<Boolean>): Boolean = s.value

internal fun setAttachSheetOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun readAttachment21(
    s: MutableState<FeedbackAttachmentFile?>,
): FeedbackAttachmentFile? = s.value

/**
 * submitFeedback reads and sets the consent dialog flag through this pair of accessors.
 */
internal fun readConsentDialogOpen(s: MutableState<Boolean>): Boolean = s.value

internal fun setConsentDialogOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun readLogUploadAgreed(s: MutableState<Boolean>): Boolean = s.value

private fun setFlag28(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun readStrings30(s: MutableState<List<String>>): List<String> = s.value

internal fun readText33(s: MutableState<String?>): String? = s.value

internal fun setSelectedLogDay(s: MutableState<String?>, v: String?) { s.value = v }

private fun readFlag36(s: MutableState<Boolean>): Boolean = s.value

internal fun setLogDayMenuExpanded(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readLastSubmitTime(s: MutableLongState): Long = s.longValue

private fun readLong46(s: MutableLongState): Long = s.longValue

// Labels of the attachment picker buttons.
private const val labelImage = "Image"
private const val labelVideo = "Video"
private const val labelAudio = "Audio"
private const val labelClose = "Close"

/*
 * Renders the body of a feedback dialog inside a column: a title and subtitle, an agree/disagree
 * radio pair, an optional date picker, and a submit/cancel button row. All state is hoisted, so
 * the caller passes in MutableState holders and this code only reads and writes them. The caller
 * therefore owns every value across recompositions and across openings of the dialog. When the
 * user agrees and dates exist, the picker field records its window position and size, and
 * FeedbackGlassDropdownOverlay uses them to draw the list over the field. Picking an entry goes
 * through onDropdownSelected, submit hands every input and holder to submitFeedback, and cancel
 * only clears dialogOpenState.
 */
// Body of the feedback dialog: the agree and disagree choices, the date dropdown with its anchor
// measurement, and the submit and cancel buttons.
@Composable
internal fun ColumnScope.FeedbackDialogContent(
    readOnly: Boolean,
    context: android.content.Context,
    scope: CoroutineScope,
    subject: String,
    selectedLabel: String,
    hint: String,
    contact: String,
    message: String,
    model: FeedbackViewModel,
    agreeState: androidx.compose.runtime.MutableState<Boolean>,
    datesState: androidx.compose.runtime.MutableState<List<String>>,
    selectedDayState: androidx.compose.runtime.MutableState<String?>,
    dropdownExpandedState: androidx.compose.runtime.MutableState<Boolean>,
    submitTimeState: androidx.compose.runtime.MutableLongState,
    contactState: androidx.compose.runtime.MutableState<List<FeedbackAttachmentFile>>,
    dialogOpenState: androidx.compose.runtime.MutableState<Boolean>,
    sendingState: androidx.compose.runtime.MutableState<Type>,
    errorState: androidx.compose.runtime.MutableState<String>,
    messageState: androidx.compose.runtime.MutableState<String>
) {
    GlassDialogTitle(stringResource(R.string.big_word))
    Text(
        text = stringResource(R.string.small_word),
        color = buttonGray,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center
    )
    // Gap between the heading text and the choice row, sized by the shared AppDimens spacing so it
    // matches the gap above the buttons.
    Spacer(Modifier.height(AppDimens.componentGap))
    // The outer row splits the width between the two choices, with componentGap between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both halves use weight(1f), so each choice gets the same width whatever its label
        // length, and the second radio button lines up from the middle.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clicking sets agreeState to true rather than toggling it, so a repeated click on an
            // already selected button changes nothing. The disabled colors repeat the enabled
            // ones, so a disabled button would look the same as an enabled one.
            RadioButton(
                selected = agreeState.value,
                onClick = { agreeState.value = true },
                colors = RadioButtonColors(
                    selectedColor = primaryBlue,
                    unselectedColor = Color.Gray,
                    disabledSelectedColor = primaryBlue,
                    disabledUnselectedColor = Color.Gray
                )
            )
            Text(
                stringResource(R.string.app_agree),
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selection is the negation of agreeState, so exactly one of the two buttons is always
            // shown as selected, and a single boolean holds the whole choice.
            RadioButton(
                selected = !agreeState.value,
                onClick = { agreeState.value = false },
                colors = RadioButtonColors(
                    selectedColor = primaryBlue,
                    unselectedColor = Color.Gray,
                    disabledSelectedColor = primaryBlue,
                    disabledUnselectedColor = Color.Gray
                )
            )
            Text(
                stringResource(R.string.app_disagree),
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
    // The date section exists only while agreeing. Switching to disagree removes the field and any
    // open overlay from composition. The remembered anchor values below are then dropped and
    // measured again when the section returns.
    if (agreeState.value) {
        // With no dates to offer, a plain read-only box shows selectedLabel instead of a dropdown,
        // so nothing can be expanded.
        if (datesState.value.isEmpty()) {
            LiquidGlassSurface(modifier = Modifier.fillMaxWidth()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(text = selectedLabel, color = textPrimary, fontSize = 16.sp)
                }
            }
        } else {
            // Both start at zero and hold those values until the first layout pass.
            // onGloballyPositioned then writes them, and the overlay reads the updated values on
            // recomposition.
            val anchorOffsetState = remember { mutableStateOf(IntOffset.Zero) }
            val anchorSizeState = remember { mutableStateOf(IntSize.Zero) }
            // A null selected day maps to an empty string, which the field text below treats as
            // "nothing chosen" and replaces with the hint.
            val displayDate = selectedDayState.value?.let { ClientDailyLog.humanDayLabel(it) } ?: ""
            LiquidGlassSurface(
                modifier = with(UiUtil) {
                    Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        // Records the anchor position and size for placing the dropdown overlay.
                        .onGloballyPositioned { coordinates ->
                            val pos = coordinates.positionInWindow()
                            // Window coordinates are floats and are truncated toward zero, so a
                            // position of 120.7 becomes 120.
                            anchorOffsetState.value = IntOffset(pos.x.toInt(), pos.y.toInt())
                            anchorSizeState.value = coordinates.size
                        }
                        .noRippleClick {
                            // In read-only mode the field still shows the current date, but taps
                            // do not open or close the list.
                            if (!readOnly) {
                                dropdownExpandedState.value = !dropdownExpandedState.value
                            }
                        }
                }
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With no date chosen, the hint is drawn at 16sp in textPrimary at 60% alpha.
                    // A chosen date is drawn at 18sp in black. maxLines = 1 stops a long label
                    // from growing the fixed 54dp field.
                    Text(
                        text = displayDate.ifEmpty { hint },
                        color = if (displayDate.isEmpty()) textPrimary.copy(alpha = 0.6f) else Color.Black,
                        fontSize = if (displayDate.isEmpty()) 16.sp else 18.sp,
                        maxLines = 1
                    )
                    // The arrow points up while the list is open and down while it is closed,
                    // following dropdownExpandedState.
                    Icon(
                        imageVector = if (dropdownExpandedState.value) {
                            Icons.Filled.KeyboardArrowUp
                        } else {
                            Icons.Filled.KeyboardArrowDown
                        },
                        contentDescription = null,
                        tint = textSecondary
                    )
                }
            }
            // The overlay is composed only while expanded. Its onDismiss sets the flag to false,
            // which removes it on the next recomposition.
            if (dropdownExpandedState.value) {
                // Options are mapped from datesState in the same order, so the index given to
                // onSelect also indexes the raw entry in datesState. onDropdownSelected receives
                // the raw list and that index, not the displayed label.
                FeedbackGlassDropdownOverlay(
                    anchorPos = anchorOffsetState.value,
                    anchorSize = anchorSizeState.value,
                    options = datesState.value.map { ClientDailyLog.humanDayLabel(it) },
                    onSelect = { index ->
                        onUploadDaySelected(context, datesState, selectedDayState, dropdownExpandedState, index)
                    },
                    onDismiss = { dropdownExpandedState.value = false }
                )
            }
        }
    }
    Spacer(Modifier.height(AppDimens.componentGap))
    // Both labels are read here in composable scope because stringResource is a composable call
    // and cannot be used inside the onConfirm and onDismiss lambdas.
    val btnSubmit = stringResource(R.string.common_submit)
    val btnCancel = stringResource(R.string.common_cancel)
    // Submit forwards both the plain inputs and the state holders, so submitFeedback can read the
    // current choice and date and update the sending, error and dialog-open flags itself. Cancel
    // only closes the dialog and leaves every other state unchanged.
    GlassDialogButtonRow(
            confirmText = btnSubmit,
            onConfirm = {
            onSubmitClick(
                readOnly,
                scope,
                submitTimeState,
                context,
                subject,
                selectedLabel,
                hint,
                contact,
                message,
                model,
                agreeState,
                datesState,
                selectedDayState,
                contactState,
                dialogOpenState,
                sendingState,
                errorState,
                messageState
            )
            },
            dismissText = btnCancel,
        onDismiss = { dialogOpenState.value = false }
    )
}

/*
 * Provides the event handlers and pieces of UI for the feedback screen. When the user picks a log
 * day, the choice is written to the screen state and saved through ClientDailyLog. A submit click
 * is checked against the in-progress flag and a click throttle, and only then launches
 * submitFeedback, which drives the progress dialog, overlay and toast through the MutableState
 * holders passed to it. The progress dialog body reads upload percent from a FeedbackUiState
 * snapshot, and the attachment tiles show an add button or a chip with a video thumbnail loaded
 * off the main thread.
 */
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
    selectedDay: MutableState<String?>,
    pickerVisible: MutableState<Boolean>,
    dayIndex: Int
) {
    // 选择后将日志日期持久化
    val day = readStrings30(uploadDays)[dayIndex]
    setSelectedLogDay(selectedDay, day)
    ClientDailyLog.saveSelectedUploadDay(context, day)
    setLogDayMenuExpanded(pickerVisible, false)
}

private fun onSubmitClick(
    isSubmitting: Boolean,
    scope: CoroutineScope,
    submitClickTimeMs: MutableLongState,
    ctx: Context,
    invalidUserMsg: String,
    clientLogNoSavedMsg: String,
    clientLogSelectDayHintMsg: String,
    clientLogNeedLoginMsg: String,
    attachTooManyMsg: String,
    viewModel: FeedbackViewModel,
    isChecked: MutableState<Boolean>,
    logDays: MutableState<List<String>>,
    selectedLogDay: MutableState<String?>,
    attachments: MutableState<List<FeedbackAttachmentFile>>,
    uploadLogState: MutableState<Boolean>,
    feedbackType: MutableState<Type>,
    feedbackContent: MutableState<String>,
    contactInfo: MutableState<String>
) {
    // isSubmitting is the value captured when the click happened, so a press during an active
    // submission does nothing.
    if (isSubmitting) return
    // consumeClick gets the last recorded click time under the key "ui_submit" and a writer to
    // store the new one. When it returns false, the click is dropped before any work starts.
    if (!consumeClick(
            readLastSubmitTime(submitClickTimeMs),
            { setLastSubmitTime(submitClickTimeMs, it) },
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
            ctx = ctx,
            invalidUserMsg = invalidUserMsg,
            clientLogNoSavedMsg = clientLogNoSavedMsg,
            clientLogSelectDayHintMsg = clientLogSelectDayHintMsg,
            clientLogNeedLoginMsg = clientLogNeedLoginMsg,
            attachTooManyMsg = attachTooManyMsg,
            viewModel = viewModel,
            isChecked = isChecked,
            logDays = logDays,
            selectedLogDay = selectedLogDay,
            attachments = attachments,
            uploadLogState = uploadLogState,
            feedbackType = feedbackType,
            feedbackContent = feedbackContent,
            contactInfo = contactInfo
        )
    }
}

/**
 * The bar reads the percent inside a lambda and turns it into a 0..1 fraction clamped at both
 * ends, so 45 gives 0.45, 130 gives 1.0 and -5 gives 0.0.
 */
@Composable
internal fun ColumnScope.uploadProgressContent(
    uploadingTitle: String,
    uploadStateSnapshot: State<FeedbackUiState>,
    uploadInBackgroundLabel: String,
    viewModel: FeedbackViewModel
) {
    GlassDialogTitle(text = uploadingTitle)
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
internal fun FeedbackAttachmentAddTile(
    enabled: Boolean,
    onClick: () -> Unit
) {
    // When enabled is false the tile is still drawn but ignores taps.
    LiquidGlassSurface(
        modifier = Modifier
            .size(FeedbackAttachTileSize)
            .clickable(enabled = enabled, onClick = onClick),
        cornerRadius = 12.dp,
        content = {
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
internal fun FeedbackAttachmentChip(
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
                loadVideoThumbnail(context, file.uri)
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
        content = { attachmentChipContent(file, onRemove, thumbState) }
    )
}

/**
 * One 80dp size is shared by the add tile, its icon and every attachment chip, so they all line up
 * in the same grid.
 */
private val FeedbackAttachTileSize = 80.dp

/*
 * Shows one removable feedback attachment as a chip, choosing its preview from the MIME type:
 * images load through Coil, videos get a first-frame bitmap taken off the main thread, and
 * anything else shows an audio icon. The video frame is held as composable state keyed on the
 * file's URI, and a grey placeholder fills the chip until the frame arrives or if it can't be
 * read. A delete button in the top-end corner calls the caller's removal callback.
 */
// Draws one feedback attachment chip (an image, a video thumbnail or an audio icon,
// plus a close button).
@Composable
internal fun FeedbackAttachmentChip(
    file: FeedbackAttachmentFile,
    modifier: Modifier,
    onRemove: () -> Unit,
) {
    val context = LocalContext.current
    // The producer restarts only when file.uri changes, so a new mimeType with the same URI keeps
    // the old value. Starting at null makes the placeholder show first.
    val thumbState = produceState<Bitmap?>(initialValue = null, file.uri) {
        // Non-video files never reach MediaMetadataRetriever, and any earlier bitmap is cleared.
        if (!FeedbackAttachmentLimits.isVideo(file.mimeType)) {
            value = null
            return@produceState
        }
        // Frame decoding blocks, so it runs on the IO dispatcher, and the result is assigned back
        // in the producer's coroutine.
        value = kotlinx.coroutines.withContext(Dispatchers.IO) {
            loadVideoThumbnail(context, file.uri)
        }
    }

    LiquidGlassSurface(modifier = modifier) { attachmentChipContent(file, onRemove, thumbState) }
}

// Preview of one attachment (image, video frame from thumbState, or audio icon) with its close
// button; drawn inside the chip's glass surface.
@Composable
private fun attachmentChipContent(
    file: FeedbackAttachmentFile,
    onRemove: () -> Unit,
    thumbState: State<Bitmap?>,
) {
    val thumbnail by thumbState
        Box(modifier = Modifier.fillMaxSize()) {
            // Branch order matters: the image check comes first, then video, and every other type,
            // unknown ones included, falls through to the audio icon.
            when {
                FeedbackAttachmentLimits.isImage(file.mimeType) -> AsyncImage(
                    model = file.uri,
                    contentDescription = file.fileName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )

                FeedbackAttachmentLimits.isVideo(file.mimeType) -> {
                    // thumbnail is a delegated property, so Kotlin won't smart-cast it after the
                    // null check, which is why the next line uses !!.
                    if (thumbnail != null) {
                        Image(
                            bitmap = thumbnail!!.asImageBitmap(),
                            contentDescription = file.fileName,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color(0xFFE8E8E8)),
                        )
                    }
                    // The play badge comes after the thumbnail or placeholder in the Box, so it is
                    // drawn on top of either one.
                    Image(
                        painter = painterResource(R.drawable.feedback_play),
                        contentDescription = stringResource(R.string.feedback_attach_video),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(32.dp),
                    )
                }

                else -> Image(
                    painter = painterResource(R.drawable.feedback_audio),
                    contentDescription = file.fileName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }

            // The close button is the last child of the Box, so it sits above every preview and
            // receives the taps that call onRemove.
            Image(
                painter = painterResource(R.drawable.feedback_del),
                contentDescription = stringResource(R.string.common_close),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(22.dp)
                    .clickable(onClick = onRemove),
            )
        }
}

// Reads the first frame of a video, or null if it cannot be read.
private fun loadVideoThumbnail(context: Context, uri: Uri): Bitmap? {
    val retriever = MediaMetadataRetriever()
    // Any exception from setting the source or reading the frame becomes null, which the chip
    // shows as the grey placeholder.
    return try {
        retriever.setDataSource(context, uri)
        // At time 0 with OPTION_CLOSEST_SYNC, this takes the sync frame nearest the start, and it
        // can itself return null.
        retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } catch (_: Exception) {
        null
    } finally {
        // Release runs on both success and failure, and its own exceptions are swallowed so they
        // can't replace the returned result.
        try {
            retriever.release()
        } catch (_: Exception) {
        }
    }
}

/*
 * Shows one feedback attachment full-screen in a dialog, choosing an image view, a video player or
 * an audio panel from the file's MIME type. For anything that isn't an image, one ExoPlayer is
 * built for the file's URI and starts playing on its own. It is released when the dialog leaves
 * composition or the URI changes, and the video and audio branches both drive that same instance.
 * The black backdrop and the corner close icon both call onDismiss.
 */
// Full-screen preview of a feedback attachment: an image, a video in a player view,
// or an audio file with a play/pause button. Tapping the background dismisses it.
@Composable
internal fun FeedbackAttachmentPreviewDialog(file: FeedbackAttachmentFile, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // This one check decides both whether a player is created and which branch renders below, so
    // an image never gets a player.
    val image = FeedbackAttachmentLimits.isImage(file.mimeType)

    // Keyed on file.uri, so recompositions reuse the same player. A different URI builds a fresh
    // one, and the effect below releases the old one.
    val player: ExoPlayer? = remember(file.uri) {
        if (image) null else {
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(file.uri))
                prepare()
                // Playback begins as soon as preparation finishes, with no tap needed. This is why
                // the audio panel's local flag starts as true.
                playWhenReady = true
                repeatMode = Player.REPEAT_MODE_OFF
            }
        }
    }

    // The effect is keyed on the player instance. When it changes or the dialog is disposed, the
    // previous player is released, and the safe call makes the image case a no-op.
    DisposableEffect(player) { onDispose { player?.release() } }

    // Turning off the platform default width lets the dialog content fill the whole screen rather
    // than a centred window width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss),
        ) {
            // Branches are tried in order: image, then video with a player, then the audio panel.
            // Any other non-image type, for example an unrecognised MIME type, falls through to
            // the audio panel.
            if (image) {
                AsyncImage(
                    model = file.uri,
                    contentDescription = file.fileName,
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentScale = ContentScale.Fit,
                )
            } else if (FeedbackAttachmentLimits.isVideo(file.mimeType) && player != null) {
                // The factory runs when the view is created, so the player is bound to it once
                // rather than on every recomposition.
                AndroidView(
                    factory = {
                        PlayerView(it).apply {
                            // Match-parent sizing makes the PlayerView fill the 16:9 box that the
                            // modifier gives it.
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                            )
                            useController = true
                            this.player = player
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center)
                        .aspectRatio(16f / 9f)
                        .clickable(enabled = false, onClick = {}),
                )
            } else {
                // The panel is centred over the black backdrop. Its file name is shown in white so
                // it stays readable there.
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp)
                        .clickable(enabled = false, onClick = {}),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        painter = painterResource(R.drawable.feedback_audio),
                        contentDescription = null,
                        modifier = Modifier.size(96.dp),
                    )
                    Spacer(Modifier.height(AppDimens.componentGap))
                    Text(
                        text = file.fileName,
                        color = Color.White,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(AppDimens.componentGap))
                    if (player != null) {
                        var isPlaying by remember { mutableStateOf(true) }
                        // The toggle reads player.isPlaying rather than the local flag, so it
                        // follows the player's real state even after playback stops on its own.
                        TextButton(
                            onClick = {
                                if (player.isPlaying) {
                                    player.pause()
                                    isPlaying = false
                                } else {
                                    player.play()
                                    isPlaying = true
                                }
                            },
                        ) {
                            Text("Play/Pause")
                        }
                    }
                }
            }
            // Declared last in the Box, the close icon is drawn above whichever content branch
            // rendered. It sits in the top-end corner with its own click handler.
            Image(
                painter = painterResource(R.drawable.feedback_del),
                contentDescription = stringResource(R.string.common_close),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(28.dp)
                    .clickable(onClick = onDismiss),
            )
        }
    }
}

/*
 * Provides two private building blocks for a feedback form: a blue section heading and a
 * full-width text input drawn on a glass-style rounded surface. The input holds no state of its
 * own: the caller keeps the text and gets every edit through onValueChange.
 */
@Composable
internal fun SectionLabel(text: String) {
    Text(
        text = text,
        color = PrimaryBlue,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        modifier = Modifier.padding(bottom = 8.dp)
    )
}

/**
 * Height follows minLines and the fixed maxLines of ten, so minLines = 4 gives a four-line box
 * that grows to ten lines and then scrolls.
 */
@Composable
internal fun RoundedInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    minLines: Int = 1
) {
    LiquidGlassSurface(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 16.dp
    ) {
        // The padding keeps the text 16dp from the sides and 14dp from the top and bottom of the
        // surface.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(color = TextPrimary, fontSize = 16.sp),
                maxLines = 10,
                minLines = minLines,
                decorationBox = { inner ->
                    if (value.isEmpty() && placeholder.isNotEmpty()) {
                        // The placeholder shows only while the text is empty and a placeholder was
                        // given; inner() must always run because it draws the editable text and
                        // cursor.
                        Text(placeholder, color = TextSecondary, fontSize = 16.sp)
                    }
                    inner()
                }
            )
        }
    }
}

/*
 * Shows a tap-to-dismiss option menu inside a GlassOverlay, placed just below an anchor whose
 * window position and size the caller passes in. The full-screen scrim writes its own window
 * origin into local state. The menu offset is the anchor position minus that origin, so both
 * values are in the same coordinate space. Choosing a row reports its index through onSelect,
 * while tapping outside or pressing back calls onDismiss. The composable keeps no open or closed
 * state, so hiding it after either callback is left to the caller.
 */
// Glass dropdown overlay that draws an option list anchored under a field.
@Composable
internal fun FeedbackGlassDropdownOverlay(
    anchorPos: IntOffset,
    anchorSize: IntSize,
    options: List<String>,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val density = LocalDensity.current
    // The menu is as wide as the anchor in dp but never narrower than 180.dp, so a 120dp field
    // still gets a 180dp menu.
    val width = with(density) { anchorSize.width.toDp() }.coerceAtLeast(180.dp)
    // This is the gap between the anchor's bottom edge and the menu, rounded to whole pixels
    // because the offset below uses IntOffset.
    val gapPx = with(density) { 6.dp.roundToPx() }
    GlassOverlay { _ ->
        BackHandler(enabled = true, onBack = onDismiss)
        // It starts at zero, so the first frame places the menu as if the scrim sat at the window
        // origin. When the real origin is written, the state change recomposes and the offset is
        // corrected.
        var parentOffset by remember { mutableStateOf(IntOffset.Zero) }
        with(UiUtil) {
            // Full-screen scrim: records its window position and dismisses on tap.
            val scrimMod = Modifier
                .fillMaxSize()
                .onGloballyPositioned { coords ->
                    val p = coords.positionInWindow()
                    // Float window coordinates are truncated to ints to match the integer space of
                    // anchorPos.
                    parentOffset = IntOffset(p.x.toInt(), p.y.toInt())
                }
            Box(
                modifier = scrimMod.noRippleClick(onClick = onDismiss),
                contentAlignment = Alignment.TopStart,
            ) {
                // Converts the anchor's window coordinates into the scrim's local space; with the
                // scrim at window x=0, an anchor at x=40 stays at 40.
                val localX = anchorPos.x - parentOffset.x
                // Example: anchor y=200, scrim y=24, anchor height 56, gap 6 gives 200 - 24 + 56 +
                // 6 = 238px, just under the field.
                val localY = anchorPos.y - parentOffset.y + anchorSize.height + gapPx
                // Height is capped at 260.dp, and longer lists scroll inside the Column through
                // verticalScroll.
                val menuMod = Modifier
                    .offset { IntOffset(localX, localY) }
                    .width(width)
                    .heightIn(max = 260.dp)
                LiquidGlassSurface(
                    // Swallows taps on the menu so they don't reach the scrim.
                    modifier = menuMod.noRippleClick(onClick = { }),
                    cornerRadius = 16.dp,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(vertical = 6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each row reports its position rather than its text, so rows with
                        // duplicate labels still map to different indices.
                        options.forEachIndexed { idx, opt ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelect(idx) }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    text = opt,
                                    color = Color.Black,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Normal,
                                )
                            }
                            // Dividers go only between rows: an empty list draws nothing, and a
                            // single option has no divider.
                            if (idx < options.lastIndex) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(horizontal = pageContentHorizontalPadding),
                                    thickness = 0.5f.dp,
                                    color = dividerColor.copy(alpha = 0.45f),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
