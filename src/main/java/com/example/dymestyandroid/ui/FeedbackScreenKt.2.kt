/*
 * Renders the feedback form's scrollable body inside a box: a tappable type selector, a six-line
 * content field, a contact field, a horizontally scrolling strip of attachment chips with an add
 * tile, and a submit button. Every form value lives in a MutableState holder owned by the caller.
 * This body only reads those holders and writes edits back into them, so the caller recomposes
 * when they change. The selector measures its own window position and size so the overlay can be
 * placed relative to it. Removing an attachment also invalidates the view model's submission id,
 * and the button hands the submit states to submitFeedback.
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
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
import com.example.dymestyandroid.ui.viewmodel.FeedbackViewModel
import com.example.dymestyandroid.utils.ToastUtils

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
    submitState: MutableState<String>,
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
                trigger = dropdownOffset,
                triggerSize = dropdownSize,
                items = listOf("BUG", "SUGGEST"),
                onSelected = { index ->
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
            lines = 6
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
                    onClick = { previewAttachment.value = file },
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
            fillMaxWidth = true,
            modifier = Modifier.padding(bottom = 10.dp),
            onClick = { submitFeedback(isSubmitting, submitState, submitLongState) }
        )
    }
}
