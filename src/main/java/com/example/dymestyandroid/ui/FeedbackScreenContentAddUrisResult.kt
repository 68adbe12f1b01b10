/*
 * Hands a picked Uri and the current attachment list to FeedbackAttachmentResolver and returns its
 * Result unchanged.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.net.Uri
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
import com.example.dymestyandroid.feedback.FeedbackAttachmentResolver

internal suspend fun resolveAttachmentResult(context: Context, uri: Uri, next: List<FeedbackAttachmentFile>): Result<FeedbackAttachmentFile> =
    FeedbackAttachmentResolver.resolve(context, uri, next)
