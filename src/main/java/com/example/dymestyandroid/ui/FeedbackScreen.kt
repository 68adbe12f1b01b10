/*
 * Helpers for a Compose feedback screen. They turn picked media URIs into attachments capped at
 * five, map attachment failures to toast messages, debounce the button that opens the consent
 * dialog, reset the screen and navigate back, and draw the attachment picker buttons. All screen
 * state lives in MutableState holders passed in by the caller and reached through small read and
 * set wrappers. addUris reads the current list once, grows a local copy as files load, and writes
 * the result back once. submitFeedback only raises the consent flag; it sends nothing itself.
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
import com.example.dymestyandroid.logging.AlignDiag
import com.example.dymestyandroid.ui.viewmodel.FeedbackViewModel
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
        FeedbackAttachmentValidationError.UNSUPPORTED_TYPE, null -> unsupportedMsg
    }
    ToastUtils.showShort(ctx, msg)
}

// Loads the picked files one by one on the IO dispatcher, keeping at most 5 attachments.
private fun addUris(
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
        // This copy collects files across the whole batch, so files accepted earlier in the loop
        // count toward the limit. For example, with 3 files present and 4 picked, two files that
        // load successfully bring the size to 5, and the third pass toasts and stops. A failed
        // file does not raise the count.
        val working = readAttachments15(attachments).toMutableList()
        for (uri in uris) {
            if (working.size >= 5) {
                AlignDiag.i("FEEDBACK_ATTACH", "ui_too_many count=${working.size}")
                ToastUtils.showShort(ctx, tooManyMsg)
                break
            }
            // The read runs on the IO dispatcher, off the main thread. The working list is passed
            // in so that each attempt sees the files already accepted in this batch.
            val result = withContext(Dispatchers.IO) { attachFile(ctx, uri, working) }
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
                working.add(file)
                // Each accepted file invalidates the current submission id, tagged with the reason
                // "attachment_added".
                viewModel.invalidateSubmissionId("attachment_added")
            }
        }
        // The state is written once after the loop, so observers see the whole batch together. The
        // count logged next is read back from that written state.
        setAttachments16(attachments, working)
        AlignDiag.i("FEEDBACK_ATTACH", "ui_attachments_count=${readAttachments15(attachments).size}")
    }
}

/** Rejects a click within 800 ms of the last accepted one; otherwise records the click time. */
private fun consumeClick(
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

private fun submitFeedback(
    submitting: Boolean,
    showConsent: MutableState<Boolean>,
    lastClickMs: MutableLongState,
) {
    // Nothing happens while a submission is running or the consent dialog is already open.
    // Otherwise the click is debounced before the dialog flag is set.
    if (submitting || readFlag24(showConsent)) return
    if (consumeClick(
            lastClickMs = lastClickMs.longValue,
            update = { lastClickMs.longValue = it },
            label = "ui_open_consent",
        )
    ) {
        setFlag25(showConsent, true)
    }
}

private fun resetAndPop(
    viewModel: FeedbackViewModel,
    navController: NavHostController,
    attachments: MutableState<List<FeedbackAttachmentFile>>,
) {
    // The view model is reset and the attachment list is cleared before popping, so the screen's
    // state is emptied before it leaves the back stack.
    viewModel.reset()
    setAttachments16(attachments, emptyList())
    navController.popBackStack()
}

/**
 * Every picker button first hides the picker and then starts its launcher. Each click lambda is
 * remembered with its launcher as the key, so it is rebuilt only when that launcher changes. The
 * close button only hides the picker.
 */
@Composable
private fun ColumnScope.attachmentButtons(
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

private fun readType3(s: MutableState<Type>): Type = s.value

private fun readFlag6(s: MutableState<Boolean>): Boolean = s.value

private fun setFlag7(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readText9(s: MutableState<String>): String = s.value

private fun readText12(s: MutableState<String>): String = s.value

/**
 * addUris reads this holder both to seed its working list and to log the final count.
 */
private fun readAttachments15(
    s: MutableState<List<FeedbackAttachmentFile>>,
): List<FeedbackAttachmentFile> = s.value

private fun readFlag18(s: MutableState<Boolean>): Boolean = s.value

private fun setFlag19(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readAttachment21(
    s: MutableState<FeedbackAttachmentFile?>,
): FeedbackAttachmentFile? = s.value

/**
 * submitFeedback reads and sets the consent dialog flag through this pair of accessors.
 */
private fun readFlag24(s: MutableState<Boolean>): Boolean = s.value

private fun setFlag25(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readFlag27(s: MutableState<Boolean>): Boolean = s.value

private fun setFlag28(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readStrings30(s: MutableState<List<String>>): List<String> = s.value

private fun readText33(s: MutableState<String>): String = s.value

private fun readFlag36(s: MutableState<Boolean>): Boolean = s.value

private fun setFlag37(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readLong43(s: MutableLongState): Long = s.longValue

private fun readLong46(s: MutableLongState): Long = s.longValue

// Labels of the attachment picker buttons.
private const val labelImage = "Image"
private const val labelVideo = "Video"
private const val labelAudio = "Audio"
private const val labelClose = "Close"
