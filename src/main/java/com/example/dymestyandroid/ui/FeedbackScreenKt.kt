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

    val typeEnum = feedbackScreenContentLambda3(selectedType)
    // Maps the selected enum to the plain string the form body is given; with the default BUG
    // selection this is "BUG".
    val typeStr = when (typeEnum) {
        Type.BUG -> "BUG"
        Type.SUGGEST -> "SUGGEST"
    }

    val loading = feedbackScreenContentLambda1(uiState).loading
    val success = feedbackScreenContentLambda1(uiState).success
    val error = feedbackScreenContentLambda1(uiState).error
    // The error dialog stays hidden while the upload progress dialog is up, so the two never
    // stack; it can appear once progress is no longer shown.
    val canShowErrorDialog = error != null && !feedbackScreenContentLambda1(uiState).showUploadProgress
    val attachmentReason = feedbackScreenContentLambda1(uiState).attachmentReason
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
        if (feedbackScreenContentLambda1(uiState).submittedWithLog) R.string.feedback_submit_success_with_log
        else R.string.feedback_submit_success
    )
    val uploadingMsg = stringResource(R.string.log_uploading)
    val uploadBgMsg = stringResource(R.string.feedback_upload_background)
    // At most 5 attachments can be picked.
    val canAttach = feedbackScreenContentLambda15(attachments).size < 5
    // Each photo-picker launch allows up to five items regardless of how many are already
    // attached. The results go through the same add helper, which also receives the limit,
    // unsupported-type and size messages.
    val pickImages = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(5),
        onResult = { uris ->
            feedbackScreenContentAddUris(
                scope = scope,
                context = context,
                attachLimitMsg = attachLimitMsg,
                model = model,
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
    val pickImages2 = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(5),
        onResult = { uris ->
            feedbackScreenContentAddUris(
                scope = scope,
                context = context,
                attachLimitMsg = attachLimitMsg,
                model = model,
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
                feedbackScreenContentAddUris(
                    scope = scope,
                    context = context,
                    attachLimitMsg = attachLimitMsg,
                    model = model,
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
    LaunchedEffect(feedbackScreenContentLambda24(uploadLogState), feedbackScreenContentLambda27(isChecked)) {
        // The effect restarts whenever either key changes, so turning log upload or its checkbox
        // off lands here and collapses the day menu.
        val shouldSnapshotLogDays = feedbackScreenContentLambda24(uploadLogState) && feedbackScreenContentLambda27(isChecked)
        if (!shouldSnapshotLogDays) {
            feedbackScreenContentLambda37(logDayMenuExpanded, false)
            return@LaunchedEffect
        }
        // Listing the log days and reading the saved day run on the IO dispatcher so the file
        // reads stay off the main thread.
        val days = withContext(Dispatchers.IO) { logDaysFor(context) }
        feedbackScreenContentLambda31(logDays, days)
        val saved = withContext(Dispatchers.IO) { savedLogDayFor(context) }
        feedbackScreenContentLambda34(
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
        feedbackScreenContentLambda49Zero(model, controller, attachments)
    }

    // Shown for as long as the model reports success; the dialog has a title but no body text.
    AppDialog(
        show = success,
        title = successMessage,
        content = "",
        confirmButtonText = stringResource(R.string.common_close),
        onConfirmation = successCloseDialog,
    )

    // Clearing the error on the model makes error null, which turns canShowErrorDialog false and
    // removes the dialog on the next recomposition.
    val dismissErrorDialog = {
        model.clearError()
    }

    SimpleDialog(
        show = canShowErrorDialog,
        message = errorMessage,
        buttonText = stringResource(R.string.common_close),
        onDismiss = dismissErrorDialog,
    )
    // The sheet is only composed while the flag is true, and a dismiss request sets it back to
    // false.
    if (feedbackScreenContentLambda18(attachSheetOpen)) {
        AppBottomSheet(
            sheetState = attachSheetState,
            onDismissRequest = { feedbackScreenContentLambda19(attachSheetOpen, false) },
        ) {
            feedbackScreenContentLambda52(pickImages, pickImages2, pickFile, attachSheetOpen, this)
        }
    }
    // A non-null preview file shows its dialog, and closing the dialog sets it back to null.
    feedbackScreenContentLambda21(previewFile)?.let { file ->
        FeedbackAttachmentPreviewDialog(file = file) {
            feedbackScreenContentLambda22(previewFile, null)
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
            feedbackScreenContentLambda55Zero(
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
                this,
            )
        }
    }

    // Dismissing this dialog sets uploadLogState to false. That also changes a key of the
    // LaunchedEffect above, which reruns and closes the day menu.
    if (feedbackScreenContentLambda24(uploadLogState)) {
        GlassDialogScaffold(
            onDismissRequest = {
                feedbackScreenContentLambda25(uploadLogState, false)
            }
        ) {
            feedbackScreenContentLambda57(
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
                this,
            )
        }
    }

    // The progress dialog cannot be closed by the user: back press and outside taps are disabled
    // and the dismiss callback does nothing. It also uses full width and draws behind the system
    // bars, so it stays up until showUploadProgress turns false.
    if (feedbackScreenContentLambda1(uiState).showUploadProgress) {
        GlassDialogScaffold(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            feedbackScreenContentLambda59(uploadingMsg, uiState, uploadBgMsg, model, this)
        }
    }
}

private const val SUBMIT_DEBOUNCE_MS = 800L

private val FeedbackAttachTileSize = 80.dp
