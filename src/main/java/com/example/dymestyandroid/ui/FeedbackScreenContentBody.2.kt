/*
 * Renders the scrollable body of the feedback screen from state bundled by the caller. The
 * MutableState and MutableLongState fields are the caller's own holders, so writes made further
 * down the tree reach the caller. Plain fields such as isLoading, canAddMore and the strings stay
 * fixed for the life of an instance, so showing a changed value needs a new instance. invoke wraps
 * everything in a padded scrollbar container. It then forwards each field, plus one scroll state,
 * to FeedbackScreenContentBodyContent.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.viewmodel.FeedbackViewModel

private class FeedbackScreenContentBody(
    private val ctx: Context,
    private val isLoading: Boolean,
    private val feedbackTypeMenuExpanded: MutableState<Boolean>,
    private val feedbackString: String,
    private val feedbackType: MutableState<FeedbackScreenPolicy.Type>,
    private val feedbackContent: MutableState<String>,
    private val contactInfo: MutableState<String>,
    private val canAddMore: Boolean,
    private val attachTooManyMsg: String,
    private val attachments: MutableState<List<FeedbackAttachmentFile>>,
    private val viewModel: FeedbackViewModel,
    private val previewTarget: MutableState<FeedbackAttachmentFile?>,
    private val showAttachSheet: MutableState<Boolean>,
    private val uploadLogState: MutableState<Boolean>,
    private val lastOpenConsentAt: MutableLongState,
) {
    /**
     * As an operator, invoke lets an instance be called directly with the padding value, like a
     * function from PaddingValues to content.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Remembered so the scroll position survives recomposition; the same object goes to the
        // scrollbar and the content, keeping both on one position.
        val scroll = rememberScrollState()
        // Padding comes before fillMaxSize, so the container fills only the space left inside
        // innerPadding.
        WithVerticalScrollbar(
            scrollState = scroll,
            modifier =
                Modifier
                    .padding(innerPadding)
                    .fillMaxSize(),

        ) {
            FeedbackScreenContentBodyContent(
                scroll = scroll,
                ctx = ctx,
                isLoading = isLoading,
                feedbackTypeMenuExpanded = feedbackTypeMenuExpanded,
                feedbackString = feedbackString,
                feedbackType = feedbackType,
                feedbackContent = feedbackContent,
                contactInfo = contactInfo,
                canAddMore = canAddMore,
                attachTooManyMsg = attachTooManyMsg,
                attachments = attachments,
                viewModel = viewModel,
                previewTarget = previewTarget,
                showAttachSheet = showAttachSheet,
                uploadLogState = uploadLogState,
                lastOpenConsentAt = lastOpenConsentAt,
            )
        }
    }
}
