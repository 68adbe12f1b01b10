/*
 * Names the three prompt kinds the assistant composer tells apart: news, file and schedule.
 */
package com.example.dymestyandroid.ui.components.assistant

enum class AssistantComposerPromptKind {
    News,
    File,
    Schedule,
}
