package com.example.dymestyandroid.api

// ===== File Rename =====

data class UpdateFilenameRequest(
    val operationId: String,
    val filename: String,
)
