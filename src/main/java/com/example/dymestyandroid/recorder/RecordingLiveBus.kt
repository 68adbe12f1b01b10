package com.example.dymestyandroid.recorder

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-process recording flag of the phone recorder, updated with every state broadcast. */
object RecordingLiveBus {
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    fun update(isRecording: Boolean) {
        _isRecording.value = isRecording
    }
}
