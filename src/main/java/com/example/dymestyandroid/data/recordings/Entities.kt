/*
 * Extension functions on RecordingEntity derive list and upload names and classify the local audio
 * file. listDisplayName feeds importedNameForRemoteFilename, which is the fallback for
 * originalNameForRemoteFilename. resolvePresignedSourceType picks an existing local file and
 * passes a boolean to FileUtils for a source type code. isDownloadedCloudRecording runs a chain of
 * early-return checks.
 */
package com.example.dymestyandroid.data.recordings

import com.example.dymestyandroid.utils.FileUtils
import java.io.File

/**
 * 列表显示名：已重命名时用文件名；否则优先非空的 [RecordingEntity.title]，为空时退回文件名。
 * 上传文件名见 [importedNameForRemoteFilename] / [originalNameForRemoteFilename]。
 */
fun RecordingEntity.listDisplayName(): String {
    // A renamed entry ignores title, e.g. title "Meeting", fileName "a.m4a" gives "a.m4a".
    val t = if (isRenamed) {
        fileName
    } else {
        title?.takeIf { it.isNotBlank() } ?: fileName
    }
    return t.trim()
}

fun RecordingEntity.shouldUseImportListNameForUpload(localFile: File): Boolean =
    skipPostSummaryAutoTitle || FileUtils.isLocalImportedAudioFile(localFile)

/** 导入来源：上传 remoteFilename 用（列表显示名去扩展名）。 */
fun RecordingEntity.importedNameForRemoteFilename(): String =
    FileUtils.stripFilenameExtension(listDisplayName())

/** 录音来源：上传优先用去扩展名的 [RecordingEntity.originalName]，为空时退回 [importedNameForRemoteFilename]。 */
fun RecordingEntity.originalNameForRemoteFilename(): String {
    val base = originalName?.trim()?.takeIf { it.isNotBlank() }?.let { FileUtils.stripFilenameExtension(it) }
        .orEmpty()
    // A missing or all-space originalName falls through to the extension-stripped display name.
    return base.ifBlank { importedNameForRemoteFilename() }
}

fun RecordingEntity.resolvePresignedSourceType(preferredFilePath: String? = null): Int {
    // Uses preferredFilePath when it names an existing regular file, else filePath; if neither
    // exists, localFile is null.
    val localFile = preferredFilePath
        ?.takeIf { it.isNotBlank() }
        ?.let(::File)
        ?.takeIf { it.isFile && it.exists() }
        ?: filePath.takeIf { it.isNotBlank() }?.let(::File)
            ?.takeIf { it.isFile && it.exists() }
    // Without a local file, the flag falls back to skipPostSummaryAutoTitle alone.
    return FileUtils.presignedSourceType(
        localFile?.let { shouldUseImportListNameForUpload(it) } ?: skipPostSummaryAutoTitle,
    )
}

fun RecordingEntity.hasLocalAudioFile(): Boolean {
    val p = filePath.trim()
    if (p.isBlank()) return false
    // Only an existing regular file counts, so a directory path returns false.
    return File(p).isFile
}

/**
 * 是否为用户已下载到本机目录的云端录音：
 * - 不是导入来源 (`skipPostSummaryAutoTitle == false`)
 * - 有非空的 operationId
 * - 有可访问的本机文件，且不是本地导入的音频文件
 * - 原始文件名有效
 * - 本地文件不能是“带时间戳的缓存录音名”（常见前缀：`rec_`/`bg_rec_`/`recording_`），且不能是 `uid_数字.扩展名` 这类名称。
 */
fun RecordingEntity.isDownloadedCloudRecording(): Boolean {
    if (skipPostSummaryAutoTitle) return false
    if (operationId.isNullOrBlank()) return false
    if (filePath.isBlank()) return false
    if (originalName?.trim().orEmpty().isBlank()) return false

    val localFile = File(filePath)
    if (!localFile.isFile) return false
    if (FileUtils.isLocalImportedAudioFile(localFile)) return false

    val fn = localFile.name.lowercase()
    // Checked on the lowercased name, so "REC_1.wav" is also rejected.
    val isTempRecordingName = fn.startsWith("rec_") || fn.startsWith("bg_rec_") || fn.startsWith("recording_")
    if (isTempRecordingName) return false

    // The pattern is built from uid, e.g. uid 7 rejects "7_1700.M4A" regardless of case.
    val leakedUid = localFile.name.matches(Regex("""^${uid}_\d+\.\w+$""", RegexOption.IGNORE_CASE))
    if (leakedUid) return false

    return true
}
