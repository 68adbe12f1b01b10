/*
 * Shares a recording's transcript as a plain-text attachment. The text, or a localized no-content
 * message when the text is blank, is written to a temporary "content" file. That file is turned
 * into a fileprovider URI and offered through a chooser with read permission granted.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.dymestyandroid.R
import com.example.dymestyandroid.locale.startActivitySafely
import timber.log.Timber

/** 将转录文本写入 `content.txt` 并调起系统分享 */
suspend fun shareTranscript(
    recordId: Long,
    context: Context,
    text: VmField<String>,
    title: VmField<String?>,
) {
    Timber.tag("RecordDetail").i("分享转录: recordId=$recordId")
    // Whitespace-only text also counts as blank and gets the fallback string.
    val transcript = text.value.ifBlank { context.getString(R.string.record_detail_no_content) }
    // If writing the file returns null, the share stops without a log or a message.
    val file = writeTempTxtFile(context, "content", transcript) ?: return
    val uri = try {
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (e: Exception) {
        Timber.tag("RecordDetail").e(e, "%s", "FileProvider error")
        return
    }
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        putExtra(Intent.EXTRA_SUBJECT, "content.txt")
        // The subject is always content.txt, and only the body carries the title when there is
        // one.
        putExtra(Intent.EXTRA_TEXT, title.value ?: "content.txt")
    }
    try {
        context.startActivitySafely(Intent.createChooser(intent, "Share content.txt"))
    } catch (e: Exception) {
        Timber.tag("RecordDetail").e(e, "%s", "share chooser failed")
    }
}
