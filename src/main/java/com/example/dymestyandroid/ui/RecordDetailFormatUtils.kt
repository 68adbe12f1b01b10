/*
 * Thin top-level wrappers kept for older callers: each function forwards its arguments unchanged
 * to the matching method on DurationFormatter, DateTimeFormatter or FileUtils and returns that
 * result as is. No state is shared and no call order is required.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.utils.DateTimeFormatter
import com.example.dymestyandroid.utils.DurationFormatter
import com.example.dymestyandroid.utils.FileUtils

import java.io.File

/**
 * The ReplaceWith expression on each annotation lets the IDE rewrite a call site to the utility
 * method with the same arguments, so callers can be migrated one at a time before these wrappers
 * are removed.
 */
@Deprecated("使用 DurationFormatter.formatTime() 替代", ReplaceWith("DurationFormatter.formatTime(ms)"))
fun formatTime(ms: Int): String {
    return DurationFormatter.formatTime(ms)
}

@Deprecated("使用 DateTimeFormatter.formatExpire() 替代", ReplaceWith("DateTimeFormatter.formatExpire(raw)"))
fun formatExpire(raw: String): String {
    return DateTimeFormatter.formatExpire(raw)
}

@Deprecated("使用 FileUtils.writeTempTxtFile() 替代", ReplaceWith("FileUtils.writeTempTxtFile(ctx, baseName, content)"))
fun writeTempTxtFile(ctx: Context, baseName: String, content: String): File? {
    return FileUtils.writeTempTxtFile(ctx, baseName, content)
}

@Deprecated("使用 FileUtils.mimeFromExt() 替代", ReplaceWith("FileUtils.mimeFromExt(ext)"))
fun mimeFromExt(ext: String): String {
    return FileUtils.mimeFromExt(ext)
}

@Deprecated("使用 FileUtils.buildNewFileName() 替代", ReplaceWith("FileUtils.buildNewFileName(userId, file)"))
fun buildNewFileName(userId: String, file: File): String {
    return FileUtils.buildNewFileName(userId, file)
}

@Deprecated("使用 FileUtils.publicUrlFromPresigned() 替代", ReplaceWith("FileUtils.publicUrlFromPresigned(presigned)"))
fun publicUrlFromPresigned(presigned: String): String {
    return FileUtils.publicUrlFromPresigned(presigned)
}
