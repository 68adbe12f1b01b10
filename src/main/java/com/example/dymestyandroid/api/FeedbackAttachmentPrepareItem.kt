/*
 * Links a clientFileId to an upload URL; fields default empty, expiry strings null.
 */
package com.example.dymestyandroid.api

data class FeedbackAttachmentPrepareItem(
    val clientFileId: String,
    val uploadId: String,
    val uploadUrl: String,
    val fields: Map<String, String> = emptyMap(),
    val expiresAt: String? = null,
    val uploadExpiresAt: String? = null,
)
