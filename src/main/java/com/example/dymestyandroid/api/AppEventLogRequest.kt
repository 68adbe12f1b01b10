/*
 * One named app event for a user, stamped at construction in epoch milliseconds.
 */
package com.example.dymestyandroid.api

data class AppEventLogRequest(
    val eventName: String,
    val uid: Long,
    val properties: Map<String, Any>? = null,
    val timestamp: Long = System.currentTimeMillis()
)
