/*
 * Shares a recording's local audio file through the system share sheet. A null or blank path, or a
 * file that is not on disk, raises the need-download dialog flag instead. Otherwise the file
 * becomes a content URI under the app's fileprovider authority and is sent with read permission
 * granted.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.example.dymestyandroid.locale.startActivitySafely
import java.io.File
import timber.log.Timber

/** 本地文件 FileProvider 分享；本地文件不存在时提示需先下载 */
suspend fun shareRecordAudio(
    recordId: Long,
    context: Context,
    filePath: VmField<String?>,
    showShareNeedDownloadDialog: MutableState<Boolean>,
    title: VmField<String?>,
) {
    Timber.tag("RecordDetail").i("分享录音: recordId=$recordId")
    val p = filePath.value
    val file = p?.takeIf { it.isNotBlank() }?.let { File(it) }
    // A blank path and a path to a deleted file both end here. This function only ever sets the
    // dialog flag to true and never clears it.
    if (file == null || !file.exists()) {
        showShareNeedDownloadDialog.value = true
        return
    }
    // A file with no extension is looked up as "bin".
    val mime = mimeFromExt(file.extension.ifBlank { "bin" })
    val uri = try {
        // A failure while building the URI is only logged, and the user sees nothing.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (e: Exception) {
        Timber.tag("RecordDetail").e(e, "%s", "FileProvider error")
        return
    }
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Subject and text both fall back to the file name when the title is null.
        putExtra(Intent.EXTRA_SUBJECT, title.value ?: file.name)
        putExtra(Intent.EXTRA_TEXT, title.value ?: file.name)
    }
    try {
        context.startActivitySafely(Intent.createChooser(intent, "Share audio"))
    } catch (e: Exception) {
        Timber.tag("RecordDetail").e(e, "%s", "share chooser failed")
    }
}
