/*
 * Builds the feedback form screen, where the user picks a bug or suggestion type, writes a message
 * and contact, attaches up to five files and can optionally add a log upload before submitting. A
 * FeedbackViewModel holds the submit state. Local remembered states hold the form fields, the
 * attachment list and the open or closed flags for each sheet and dialog. The three pickers, the
 * attachment sheet, the log-upload dialog and the form body all read and write these same state
 * holders through helper functions. Success, error and progress dialogs are driven from the
 * model's uiState flow.
 */
package com.example.dymestyandroid.ui

import android.app.Application
import android.content.Context
import com.example.dymestyandroid.logging.ClientDailyLog
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.diag.TrackPageEnterLeave
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
import com.example.dymestyandroid.ui.components.common.AppBottomSheet
import com.example.dymestyandroid.ui.components.common.AppDialog
import com.example.dymestyandroid.ui.components.common.GlassDialogScaffold
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.SimpleDialog
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.components.common.rememberAppBottomSheetState
import com.example.dymestyandroid.ui.viewmodel.FeedbackViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.logging.AlignDiag
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.ToastUtils
import androidx.compose.runtime.State
import com.example.dymestyandroid.ui.viewmodel.FeedbackUiState
import android.graphics.Bitmap

/**
 * Public entry point for the navigation graph; it passes the controller to the private content
 * composable unchanged.
 */
@Composable
fun FeedbackScreen(navController: NavHostController) {
    FeedbackScreenContent(navController)
}

/**
 * Owns every piece of screen state and wires it into the dialogs and the scrollable body, so the
 * child helpers keep no state of their own.
 */
@Composable
private fun FeedbackScreenContent(controller: NavHostController) {
    val context = LocalContext.current
    // Records entering and leaving this page under the given tags for as long as the composable
    // stays in composition.
    TrackPageEnterLeave(context, "app", "FeedbackViewController")
    val scope = rememberCoroutineScope()
    val application = context.applicationContext as Application
    // The model is kept with remember rather than a ViewModel store. It lives only as long as this
    // composition: when the activity is recreated, it and all the form state below start over.
    val model = remember(application) {
        FeedbackViewModel(application)
    }
    val uiState = model.uiState.collectAsState()
    val selectedType = remember { mutableStateOf(Type.BUG) }
    val optionFlag = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val attachments = remember { mutableStateOf<List<FeedbackAttachmentFile>>(emptyList()) }
    val attachSheetOpen = remember { mutableStateOf(false) }
    val previewFile = remember { mutableStateOf<FeedbackAttachmentFile?>(null) }

    val typeEnum = readType3(selectedType)
    // Maps the selected enum to the plain string the form body is given; with the default BUG
    // selection this is "BUG".
    val typeStr = when (typeEnum) {
        Type.BUG -> "BUG"
        Type.SUGGEST -> "SUGGEST"
    }

    val loading = feedbackUiState(uiState).loading
    val success = feedbackUiState(uiState).success
    val error = feedbackUiState(uiState).error
    // The error dialog stays hidden while the upload progress dialog is up, so the two never
    // stack; it can appear once progress is no longer shown.
    val canShowErrorDialog = error != null && !feedbackUiState(uiState).showUploadProgress
    val attachmentReason = feedbackUiState(uiState).attachmentReason
    // Known attachment reason codes replace the raw error text with a localized message. Any other
    // reason falls back to the error itself, or an empty string when error is null.
    val errorMessage = when (attachmentReason) {
        "ATTACHMENTS_DISABLED" ->
            stringResource(R.string.feedback_attachment_disabled)
        "LOG_SNAPSHOT_EMPTY" ->
            stringResource(R.string.client_log_nothing_to_upload)
        else -> error ?: ""
    }
    val uploadLogState = remember { mutableStateOf(false) }
    val isChecked = remember { mutableStateOf(true) }
    val logDays = remember { mutableStateOf<List<String>>(emptyList()) }
    val selectedLogDay = remember { mutableStateOf<String?>(null) }
    val logDayMenuExpanded = remember { mutableStateOf(false) }
    val noLogDays = stringResource(R.string.client_log_no_saved_logs)
    val selectDayHint = stringResource(R.string.client_log_select_day_hint)
    val needLoginMsg = stringResource(R.string.client_log_need_login)
    // Despite its name, this holds the invalid-user string, which is handed to the log-upload
    // dialog.
    val uploadId = stringResource(R.string.common_invalid_user)
    val attachUnsupportedMsg = stringResource(R.string.feedback_attach_unsupported)
    val attachLimitMsg = stringResource(R.string.feedback_attach_limit)
    val attachTooLargeMsg = stringResource(R.string.feedback_attach_file_too_large)
    val attachTotalTooLargeMsg = stringResource(R.string.feedback_attach_total_too_large)
    // The success title depends on whether the last submission included a log, so it switches
    // resource when submittedWithLog flips.
    val successMessage = stringResource(
        if (feedbackUiState(uiState).submittedWithLog) R.string.feedback_submit_success_with_log
        else R.string.feedback_submit_success
    )
    val uploadingMsg = stringResource(R.string.log_uploading)
    val uploadBgMsg = stringResource(R.string.feedback_upload_background)
    // At most 5 attachments can be picked.
    val canAttach = readAttachments15(attachments).size < 5
    // Each photo-picker launch allows up to five items regardless of how many are already
    // attached. The results go through the same add helper, which also receives the limit,
    // unsupported-type and size messages.
    val pickImages = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(5),
        onResult = { uris ->
            addUris(
                scope = scope,
                ctx = context,
                tooManyMsg = attachLimitMsg,
                viewModel = model,
                attachments = attachments,
                unsupportedMsg = attachUnsupportedMsg,
                fileTooLargeMsg = attachTooLargeMsg,
                totalTooLargeMsg = attachTotalTooLargeMsg,
                uris = uris,
            )
        }
    )
    // A second launcher with the same contract and result handling as the first; both are handed
    // to the attachment sheet.
    val pickVideos = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(5),
        onResult = { uris ->
            addUris(
                scope = scope,
                ctx = context,
                tooManyMsg = attachLimitMsg,
                viewModel = model,
                attachments = attachments,
                unsupportedMsg = attachUnsupportedMsg,
                fileTooLargeMsg = attachTooLargeMsg,
                totalTooLargeMsg = attachTotalTooLargeMsg,
                uris = uris,
            )
        }
    )
    // The document picker returns a single URI, or null when the user backs out. Null is ignored,
    // and a real URI is wrapped in a one-item list for the shared add helper.
    val pickFile = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                addUris(
                    scope = scope,
                    ctx = context,
                    tooManyMsg = attachLimitMsg,
                    viewModel = model,
                    attachments = attachments,
                    unsupportedMsg = attachUnsupportedMsg,
                    fileTooLargeMsg = attachTooLargeMsg,
                    totalTooLargeMsg = attachTotalTooLargeMsg,
                    uris = listOf(uri),
                )
            }
        }
    )
    // The sheet opens straight to full height with no half-expanded stop.
    val attachSheetState = rememberAppBottomSheetState(skipPartiallyExpanded = true)
    // Loads the saved log days when log upload is enabled and restores the chosen day,
    // falling back to the first available one.
    LaunchedEffect(readConsentDialogOpen(uploadLogState), readLogUploadAgreed(isChecked)) {
        // The effect restarts whenever either key changes, so turning log upload or its checkbox
        // off lands here and collapses the day menu.
        val shouldSnapshotLogDays = readConsentDialogOpen(uploadLogState) && readLogUploadAgreed(isChecked)
        if (!shouldSnapshotLogDays) {
            setLogDayMenuExpanded(logDayMenuExpanded, false)
            return@LaunchedEffect
        }
        // Listing the log days and reading the saved day run on the IO dispatcher so the file
        // reads stay off the main thread.
        val days = withContext(Dispatchers.IO) { logDaysFor(context) }
        setAttachmentErrors(logDays, days)
        val saved = withContext(Dispatchers.IO) { savedLogDayFor(context) }
        setSelectedLogDay(
            selectedLogDay,
            when {
                // With days [A, B], a saved B keeps B selected and a saved C falls back to A. With
                // no days at all, the selection becomes null.
                saved != null && days.contains(saved) -> saved
                days.isNotEmpty() -> days[0]
                else -> null
            }
        )
    }
    // The form submit and the log-dialog submit each keep their own timestamp. Both start at zero
    // and are passed to different helpers.
    val lastSubmitMs = remember { mutableLongStateOf(0L) }
    val pendingSubmitMs = remember { mutableLongStateOf(0L) }

    // Closing the success dialog hands the model, the nav controller and the attachment list to
    // one helper, so whatever reset or navigation follows happens in a single place.
    val successCloseDialog = {
        resetAndPop(model, controller, attachments)
    }

    // Shown for as long as the model reports success; the dialog has a title but no body text.
    AppDialog(
        visible = success,
        title = successMessage,
        message = "",
        confirmText = stringResource(R.string.common_close),
        onDismiss = successCloseDialog,
    )

    // Clearing the error on the model makes error null, which turns canShowErrorDialog false and
    // removes the dialog on the next recomposition.
    val dismissErrorDialog = {
        model.clearError()
    }

    SimpleDialog(
        visible = canShowErrorDialog,
        message = errorMessage,
        confirmText = stringResource(R.string.common_close),
        onDismiss = dismissErrorDialog,
    )
    // The sheet is only composed while the flag is true, and a dismiss request sets it back to
    // false.
    if (readAttachSheetOpen(attachSheetOpen)) {
        AppBottomSheet(
            sheetState = attachSheetState,
            onDismissRequest = { setAttachSheetOpen(attachSheetOpen, false) },
        ) {
            attachmentButtons(pickImages, pickVideos, pickFile, attachSheetOpen)
        }
    }
    // A non-null preview file shows its dialog, and closing the dialog sets it back to null.
    readAttachment21(previewFile)?.let { file ->
        FeedbackAttachmentPreviewDialog(file = file) {
            setPreviewAttachment(previewFile, null)
        }
    }
    // The title is blank and the container is transparent; back pops the navigation stack.
    PageScaffold(
        title = "",
        onBack = {
            controller.popBackStack()
            Unit
        },
        containerColor = Color.Transparent,
    ) {
        // The same scroll state drives both the scrollbar and the form body, keeping them in sync.
        val scrollState = rememberScrollState()
        WithVerticalScrollbar(
            scrollState = scrollState,
            modifier = Modifier
                .padding(it)
                .fillMaxSize(),
        ) {
            FeedbackScreenContentBody(
                scrollState,
                context,
                loading,
                optionFlag,
                typeStr,
                selectedType,
                message,
                contact,
                canAttach,
                attachLimitMsg,
                attachments,
                model,
                previewFile,
                attachSheetOpen,
                uploadLogState,
                lastSubmitMs,
            )
        }
    }

    // Dismissing this dialog sets uploadLogState to false. That also changes a key of the
    // LaunchedEffect above, which reruns and closes the day menu.
    if (readConsentDialogOpen(uploadLogState)) {
        GlassDialogScaffold(
            onDismissRequest = {
                setConsentDialogOpen(uploadLogState, false)
            }
        ) {
            FeedbackDialogContent(
                loading,
                context,
                scope,
                uploadId,
                noLogDays,
                selectDayHint,
                needLoginMsg,
                attachLimitMsg,
                model,
                isChecked,
                logDays,
                selectedLogDay,
                logDayMenuExpanded,
                pendingSubmitMs,
                attachments,
                uploadLogState,
                selectedType,
                message,
                contact,
            )
        }
    }

    // The progress dialog cannot be closed by the user: back press and outside taps are disabled
    // and the dismiss callback does nothing. It also uses full width and draws behind the system
    // bars, so it stays up until showUploadProgress turns false.
    if (feedbackUiState(uiState).showUploadProgress) {
        GlassDialogScaffold(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            uploadProgressContent(uploadingMsg, uiState, uploadBgMsg, model)
        }
    }
}

private const val SUBMIT_DEBOUNCE_MS = 800L

/** Days with saved client logs that the log-upload dialog offers, newest first. */
private fun logDaysFor(context: Context): List<String> =
    ClientDailyLog.loggableDaysInRetentionWindowDescending(context)

/** Day last chosen in the log-upload dialog, if any. */
private fun savedLogDayFor(context: Context): String? =
    ClientDailyLog.readSavedSelectedUploadDay(context)

private val FeedbackAttachTileSize = 80.dp

/*
 * Renders the feedback form's scrollable body inside a box: a tappable type selector, a six-line
 * content field, a contact field, a horizontally scrolling strip of attachment chips with an add
 * tile, and a submit button. Every form value lives in a MutableState holder owned by the caller.
 * This body only reads those holders and writes edits back into them, so the caller recomposes
 * when they change. The selector measures its own window position and size so the overlay can be
 * placed relative to it. Removing an attachment also invalidates the view model's submission id,
 * and the button hands the submit states to submitFeedback.
 */
// Scrollable body of the feedback form: type dropdown, content and contact fields,
// attachments and the submit button.
@Composable
private fun BoxScope.FeedbackScreenContentBody(
    scrollState: ScrollState,
    context: Context,
    isSubmitting: Boolean,
    isDropdownExpanded: MutableState<Boolean>,
    feedbackTypeLabel: String,
    feedbackType: MutableState<Type>,
    subject: MutableState<String>,
    contact: MutableState<String>,
    attachPlatformFileEnabled: Boolean,
    attachmentPlatformDisabledMsg: String,
    attachments: MutableState<List<FeedbackAttachmentFile>>,
    viewModel: FeedbackViewModel,
    previewAttachment: MutableState<FeedbackAttachmentFile?>,
    showPlatformFilePicker: MutableState<Boolean>,
    submitState: MutableState<Boolean>,
    submitLongState: MutableLongState
) {
    // Padding comes after verticalScroll, so it pads the scrolled content rather than the
    // viewport. navigationBarsPadding then adds the system navigation bar inset on top of the
    // page's own bottom padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(
                start = pageContentHorizontalPadding,
                top = pageContentTopSpacing,
                end = pageContentHorizontalPadding,
                bottom = pageContentBottomPadding
            )
            .navigationBarsPadding()
    ) {
        // --- Feedback type dropdown ---
        SectionLabel(text = stringResource(R.string.profile_feedback_type))
        // These hold the selector's window position and size, refreshed on every layout pass. They
        // start at zero and get real values once the surface has been laid out, and a tap can only
        // reach the surface after that.
        var dropdownOffset by remember { mutableStateOf(IntOffset.Zero) }
        var dropdownSize by remember { mutableStateOf(IntSize.Zero) }

        LiquidGlassSurface(
            modifier = with(UiUtil) {
                // The modifier chain is built inside with(UiUtil) so that the noRippleClick
                // extension resolves. Tapping flips the shared expansion flag without a ripple.
                Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .onGloballyPositioned { coords ->
                        val p = coords.positionInWindow()
                        // positionInWindow gives float coordinates and toInt truncates them, so
                        // 120.7 becomes 120. This offset and coords.size are what the overlay
                        // receives as trigger and triggerSize.
                        dropdownOffset = IntOffset(p.x.toInt(), p.y.toInt())
                        dropdownSize = coords.size
                    }
                    .noRippleClick { isDropdownExpanded.value = !isDropdownExpanded.value }
            }
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The label text comes from the caller. maxLines = 1 keeps long labels on one line
                // inside the fixed 54 dp surface.
                Text(
                    text = feedbackTypeLabel,
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1
                )
                // The arrow points up while the overlay is open and down while it is closed, read
                // from the same flag the tap toggles.
                Icon(
                    imageVector = if (isDropdownExpanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    tint = textSecondary
                )
            }
        }

        // The overlay exists in composition only while the flag is true. Both selecting and
        // dismissing set the flag to false, which removes the overlay on the next recomposition.
        if (isDropdownExpanded.value) {
            // onSelected maps by position: index 0 becomes Type.BUG and any other index becomes
            // Type.SUGGEST. Reordering or extending items without changing that mapping would
            // assign the wrong type. Picking an item also collapses the overlay.
            FeedbackGlassDropdownOverlay(
                anchorPos = dropdownOffset,
                anchorSize = dropdownSize,
                options = listOf("BUG", "SUGGEST"),
                onSelect = { index ->
                    feedbackType.value = if (index == 0) Type.BUG else Type.SUGGEST
                    isDropdownExpanded.value = false
                },
                onDismiss = { isDropdownExpanded.value = false }
            )
        }

        Spacer(modifier = Modifier.height(AppDimens.componentGap))

        // --- Feedback content (multiline) ---
        SectionLabel(text = stringResource(R.string.profile_feedback_content))
        // The multiline content field is bound to subject and shows six lines.
        RoundedInput(
            value = subject.value,
            onValueChange = { subject.value = it },
            placeholder = "",
            minLines = 6
        )

        Spacer(modifier = Modifier.height(AppDimens.componentGap))

        // --- Contact ---
        SectionLabel(text = stringResource(R.string.profile_contact_info))
        // The contact field passes no lines argument, so it uses RoundedInput's default line
        // count.
        RoundedInput(
            value = contact.value,
            onValueChange = { contact.value = it },
            placeholder = ""
        )

        Spacer(modifier = Modifier.height(AppDimens.componentGap))

        // --- Attachments ---
        SectionLabel(text = stringResource(R.string.feedback_attachments_optional))
        // This row scrolls horizontally with its own remembered scroll state, separate from the
        // page's vertical scrollState. Many chips therefore extend sideways instead of widening
        // the page.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
            verticalAlignment = Alignment.Top
        ) {
            // Chips render in list order. Tapping a chip stores that file in previewAttachment,
            // which the caller observes.
            attachments.value.forEach { file ->
                FeedbackAttachmentChip(
                    file = file,
                    onPreview = { previewAttachment.value = file },
                    onRemove = {
                        AlignDiag.i(
                            "FEEDBACK_ATTACH",
                            "ui_remove clientFileId=${file.clientFileId} fileName=${file.fileName}"
                        )
                        attachments.value = attachments.value.filterNot {
                            // Removal matches on clientFileId, so every entry sharing that id is
                            // dropped. A new list is assigned, which lets state readers see the
                            // change. The view model's submission id is invalidated only after the
                            // list has been updated.
                            it.clientFileId == file.clientFileId
                        }
                        viewModel.invalidateSubmissionId("attachment_removed")
                    }
                )
            }

            // The add tile appears only when platform attachments are enabled, and it is disabled
            // while a submission is in flight.
            if (attachPlatformFileEnabled) {
                FeedbackAttachmentAddTile(
                    enabled = !isSubmitting,
                    onClick = {
                        if (!attachPlatformFileEnabled) {
                            ToastUtils.showShort(
                                context,
                                attachmentPlatformDisabledMsg
                            )
                        } else {
                            // Setting this flag asks the caller to open the platform file picker;
                            // this body never sets it back to false.
                            showPlatformFilePicker.value = true
                        }
                    }
                )
            }
        }

        Spacer(modifier = Modifier.weight(1f))

        // This footer text is resolved through context.getString using the passed-in context,
        // unlike the section labels, which use stringResource.
        Text(
            text = context.getString(R.string.feedback_title),
            modifier = Modifier.fillMaxWidth(),
            color = textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(5.dp))

        // While isSubmitting is true, the button is disabled and shows its loading state, which
        // blocks repeat taps. The click passes the current flag and both submit states to
        // submitFeedback.
        AppButton(
            text = stringResource(R.string.common_submit),
            type = AppButtonType.PRIMARY,
            enabled = !isSubmitting,
            loading = isSubmitting,
            fullWidth = true,
            modifier = Modifier.padding(bottom = 10.dp),
            onClick = { submitFeedback(isSubmitting, submitState, submitLongState) }
        )
    }
}

/*
 * Wraps reads and writes of Compose state holders for the feedback screen: getters return the
 * holder's current value and setters assign a new one. Because every write goes through the
 * holder, composables that read it recompose with the new value. No helper keeps state of its own,
 * since the callers own the holders. All helpers are private, so only code in this file can call
 * them.
 */
// This file holds one part of the feedback screen's top-level functions. The part
// contains small state accessors and setters used by the screen's composables and
// by the dropdown overlay.

// Current offset of the glass dropdown overlay.
private fun dropdownOffset(state: MutableState<IntOffset>): IntOffset {
    return state.value
}

/**
 * Assigning a new offset makes readers of this state recompose at the new position.
 */
private fun setDropdownOffset(state: MutableState<IntOffset>, offset: IntOffset) {
    state.value = offset
}

// Forwards the picked row index of the dropdown to its callback.
private fun pickDropdownOption(onPick: (Int) -> Unit, index: Int) {
    onPick(index)
}

internal fun feedbackUiState(state: State<FeedbackUiState>): FeedbackUiState {
    return state.value
}

private fun setSelectedType(state: MutableState<Type>, type: Type) {
    state.value = type
}

private fun setTitleInput(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setBodyInput(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Replaces the whole list in one assignment, so readers recompose once per call.
 */
internal fun setAttachments(state: MutableState<List<FeedbackAttachmentFile>>, files: List<FeedbackAttachmentFile>) {
    state.value = files
}

/**
 * Passing null clears the preview attachment.
 */
internal fun setPreviewAttachment(state: MutableState<FeedbackAttachmentFile?>, file: FeedbackAttachmentFile?) {
    state.value = file
}

internal fun setAttachmentErrors(state: MutableState<List<String>>, errors: List<String>) {
    state.value = errors
}

private fun setErrorText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Writes through longValue, so the Long is stored without boxing.
 */
internal fun setLastSubmitTime(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setCooldownEndTime(state: MutableLongState, value: Long) {
    state.longValue = value
}

// Thumbnail loaded for an attachment chip.
private fun attachmentBitmap(state: State<Bitmap?>): Bitmap? {
    return state.value
}
