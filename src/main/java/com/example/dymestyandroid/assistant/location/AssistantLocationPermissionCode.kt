/*
 * String constants naming the permission states a location report can carry.
 */
package com.example.dymestyandroid.assistant.location

object AssistantLocationPermissionCode {
    const val NOT_DETERMINED = "NOT_DETERMINED"
    const val GRANTED = "GRANTED"
    const val DENIED = "DENIED"
    const val RESTRICTED = "RESTRICTED"
}
