/*
 * Holds the one user decision string defined here, the declined choice.
 */
package com.example.dymestyandroid.assistant.location

object AssistantLocationUserDecision {
    const val DECLINED = "DECLINED"
}
