/*
 * Shares a recording's summary as a plain-text attachment. A blank summary is replaced by the
 * localized empty-summary string before it is written to a temporary "summary" file. That file is
 * exposed through the fileprovider authority and sent via a chooser.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.dymestyandroid.R
import com.example.dymestyandroid.locale.startActivitySafely
import timber.log.Timber

/** `summary.txt` + FileProvider 分享总结 */
suspend fun shareSummary(
    recordId: Long,
    context: Context,
    recordSummary: VmField<String>,
    title: VmField<String?>,
) {
    Timber.tag("RecordDetail").i("分享总结: recordId=$recordId")
    // Whitespace-only summaries also take the empty-summary text.
    val summary = recordSummary.value.ifBlank { context.getString(R.string.summary_empty) }
    // If writing the file returns null, the share ends silently.
    val file = writeTempTxtFile(context, "summary", summary) ?: return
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
        putExtra(Intent.EXTRA_SUBJECT, "summary.txt")
        // The body text uses the title when it is present and otherwise repeats the file name.
        putExtra(Intent.EXTRA_TEXT, title.value ?: "summary.txt")
    }
    try {
        context.startActivitySafely(Intent.createChooser(intent, "Share summary.txt"))
    } catch (e: Exception) {
        Timber.tag("RecordDetail").e(e, "%s", "share chooser failed")
    }
}
