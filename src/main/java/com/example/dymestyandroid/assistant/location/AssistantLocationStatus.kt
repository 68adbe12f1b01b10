/*
 * Plain string constants naming location lookup outcomes; as const String values they compare by
 * content.
 */
package com.example.dymestyandroid.assistant.location

object AssistantLocationStatus {
    const val AVAILABLE = "AVAILABLE"
    const val UNAVAILABLE = "UNAVAILABLE"
    const val TIMEOUT = "TIMEOUT"
    const val NOT_REQUESTED = "NOT_REQUESTED"
    const val SERVICES_DISABLED = "SERVICES_DISABLED"
}
