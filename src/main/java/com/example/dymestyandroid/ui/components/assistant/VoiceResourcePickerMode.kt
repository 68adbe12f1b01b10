/*
 * Lists the two kinds of entry a picker can show: recordings or translations.
 */
package com.example.dymestyandroid.ui.components.assistant

enum class VoiceResourcePickerMode {
    Recording,
    Translation,
}
