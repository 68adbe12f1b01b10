/*
 * Draws the body of a feedback form inside a Box: a feedback type dropdown, a content field, a
 * contact field, a sideways-scrolling strip of attachments, a centred hint line and a submit
 * button. Every editable value is a MutableState passed in by the caller, so each edit here writes
 * straight into state the caller owns, and recomposition redraws the form from it. Removing an
 * attachment filters the list by clientFileId and then tells the view model to drop its submission
 * id. The submit button passes the loading flag and both consent holders to submitFeedback.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
import com.example.dymestyandroid.logging.AlignDiag
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.viewmodel.FeedbackViewModel
import com.example.dymestyandroid.utils.ToastUtils

/**
 * The class is itself a composable function with a BoxScope receiver, so an instance can be given
 * wherever a Box content block is expected. Plain values such as isLoading, canAddMore,
 * feedbackString and attachTooManyMsg are fixed when the instance is built, so they change on
 * screen only when the caller builds a new instance.
 */
private class FeedbackScreenContentBody(
    private val scrollState: ScrollState,
    private val context: Context,
    private val isLoading: Boolean,
    private val feedbackTypeMenuExpanded: MutableState<Boolean>,
    private val feedbackString: String,
    private val feedbackType: MutableState<Type>,
    private val feedbackContent: MutableState<String>,
    private val contactInfo: MutableState<String>,
    private val canAddMore: Boolean,
    private val attachTooManyMsg: String,
    private val attachments: MutableState<List<FeedbackAttachmentFile>>,
    private val viewModel: FeedbackViewModel,
    private val previewTarget: MutableState<FeedbackAttachmentFile?>,
    private val showAttachSheet: MutableState<Boolean>,
    private val uploadLogState: MutableState<Boolean>,
    private val lastOpenConsentAt: MutableLongState
) : @Composable BoxScope.() -> Unit {

    @Composable
    override fun invoke(scope: BoxScope) {
        // The scroll comes before the padding in the chain, so the padding scrolls along with the
        // fields instead of staying fixed at the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = pageContentHorizontalPadding, vertical = pageContentTopSpacing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SectionLabel(stringResource(R.string.profile_feedback_type))
            // The open or closed state lives in one holder. The box writes to it through
            // onExpandedChange, and the same holder goes to FeedbackScreenContentTypeMenu, which
            // can close the menu once a type is picked.
            ExposedDropdownMenuBox(
                expanded = feedbackTypeMenuExpanded.value,
                onExpandedChange = { feedbackTypeMenuExpanded.value = it },
                modifier = Modifier.fillMaxWidth()
            ) {
                FeedbackScreenContentTypeMenu(feedbackString, feedbackTypeMenuExpanded, feedbackType)
            }
            Spacer(Modifier.height(20.dp))
            SectionLabel(stringResource(R.string.profile_feedback_content))
            RoundedInput(feedbackContent.value, { feedbackContent.value = it }, "", 6)
            Spacer(Modifier.height(20.dp))
            SectionLabel(stringResource(R.string.profile_contact_info))
            RoundedInput(contactInfo.value, { contactInfo.value = it }, "")
            Spacer(Modifier.height(20.dp))
            SectionLabel(stringResource(R.string.feedback_attachments_optional))
            // The strip scrolls sideways on its own remembered state, kept apart from the page's
            // vertical scrollState, so a long list of chips never widens the page.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (file in attachments.value) {
                    // The remove action keeps only entries whose clientFileId differs, so every
                    // entry sharing that id goes at once. It then invalidates the view model's
                    // submission id with the reason attachment_removed, and logs the file's id and
                    // name under FEEDBACK_ATTACH.
                    FeedbackAttachmentChip(
                        file = file,
                        onClick = { previewTarget.value = file },
                        onRemove = {
                            AlignDiag.i(
                                "FEEDBACK_ATTACH",
                                "ui_remove clientFileId=${file.clientFileId} fileName=${file.fileName}"
                            )
                            attachments.value = attachments.value.filter { it.clientFileId != file.clientFileId }
                            viewModel.invalidateSubmissionId("attachment_removed")
                        }
                    )
                }
                // The add tile is shown only while canAddMore is true, and it is disabled while a
                // submission is loading.
                if (canAddMore) {
                    FeedbackAttachmentAddTile(
                        enabled = !isLoading,
                        onClick = {
                            if (!canAddMore) {
                                ToastUtils.showShort(
                                    context,
                                    attachTooManyMsg
                                )
                            } else {
                                // Setting this flag only asks the caller to show the attachment
                                // sheet; the sheet itself is drawn outside this body.
                                showAttachSheet.value = true
                            }
                        }
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            // The hint line sits directly above the button, centred across the full width in small
            // secondary text.
            Text(
                text = context.getString(R.string.feedback_title),
                modifier = Modifier.fillMaxWidth(),
                color = textSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(5.dp))
            // While isLoading is true the button is disabled and shows its loading state, so
            // further taps start no new submission until the caller clears the flag.
            AppButton(
                text = stringResource(R.string.common_submit),
                onClick = {
                    submitFeedback(isLoading, uploadLogState, lastOpenConsentAt)
                },
                modifier = Modifier.padding(bottom = 10.dp),
                type = AppButtonType.PRIMARY,
                enabled = !isLoading,
                loading = isLoading,
                fullWidth = true
            )
        }
    }
}
