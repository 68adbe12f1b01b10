/*
 * Client-log attachment for a feedback submission: snapshot builds the day's upload bundle through
 * ClientDailyLog (null when there is nothing to send), and toLogAttachment describes that file as
 * a FeedbackAttachmentFile whose localPath lets the view model delete it afterwards.
 */
package com.example.dymestyandroid.feedback

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.example.dymestyandroid.logging.ClientDailyLog
import java.io.File
import java.security.MessageDigest

object FeedbackLogSnapshot {

    fun snapshot(context: Context, day: String): File? =
        ClientDailyLog.buildUploadLogFile(context, day)

    fun toLogAttachment(file: File, day: String): FeedbackAttachmentFile {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return FeedbackAttachmentFile(
            clientFileId = FeedbackAttachmentUploader.newClientFileId(),
            uri = Uri.fromFile(file),
            fileName = "client-log-$day.log",
            mimeType = FeedbackAttachmentLimits.LOG_MIME_TYPE,
            sizeBytes = file.length(),
            sha256Base64 = Base64.encodeToString(digest.digest(), Base64.NO_WRAP),
            localPath = file.absolutePath,
        )
    }
}
