/*
 * Holds the fixed string ids of the composer's five skills as compile-time constants.
 */
package com.example.dymestyandroid.ui.components.assistant

object AssistantComposerSkillId {
    const val GUIDE = "guide"
    const val CALL = "call"
    const val INTERPRET = "interpret"
    const val TRANSCRIBE = "transcribe"
    const val SUPPORT = "support"
}
