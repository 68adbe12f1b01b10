/*
 * Wraps reads and writes of Compose state holders for the feedback screen: getters return the
 * holder's current value and setters assign a new one. Because every write goes through the
 * holder, composables that read it recompose with the new value. No helper keeps state of its own,
 * since the callers own the holders. All helpers are private, so only code in this file can call
 * them.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntOffset
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
import com.example.dymestyandroid.ui.viewmodel.FeedbackUiState
import android.graphics.Bitmap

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

private fun feedbackUiState(state: State<FeedbackUiState>): FeedbackUiState {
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
private fun setAttachments(state: MutableState<List<FeedbackAttachmentFile>>, files: List<FeedbackAttachmentFile>) {
    state.value = files
}

/**
 * Passing null clears the preview attachment.
 */
private fun setPreviewAttachment(state: MutableState<FeedbackAttachmentFile?>, file: FeedbackAttachmentFile?) {
    state.value = file
}

private fun setAttachmentErrors(state: MutableState<List<String>>, errors: List<String>) {
    state.value = errors
}

private fun setErrorText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Writes through longValue, so the Long is stored without boxing.
 */
private fun setLastSubmitTime(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setCooldownEndTime(state: MutableLongState, value: Long) {
    state.longValue = value
}

// Thumbnail loaded for an attachment chip.
private fun attachmentBitmap(state: State<Bitmap?>): Bitmap? {
    return state.value
}
