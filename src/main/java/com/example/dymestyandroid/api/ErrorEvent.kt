/*
 * One error notice; timestamp defaults to creation time, code to -1.
 */
package com.example.dymestyandroid.api

data class ErrorEvent(
    val code: Int = -1,
    val message: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
