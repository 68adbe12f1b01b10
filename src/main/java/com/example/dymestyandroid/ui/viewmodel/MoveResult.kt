/*
 * Per-id move outcome, with the server message or an empty string.
 */
package com.example.dymestyandroid.ui.viewmodel

data class MoveResult(
        val id: Long,
        val success: Boolean,
        val message: String
)
