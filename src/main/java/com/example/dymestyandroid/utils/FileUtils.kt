/*
 * Helpers for audio file names on disk. Name prefixes tell in-app recordings from locally imported
 * files, and an integer source type carries the same distinction for presigned uploads.
 * createLocalRecordingFile stamps a name with the current time and passes it to uniqueFile, which
 * probes the directory for an unused " (n)" variant. The other helpers strip query strings and
 * extensions, sanitize names, map extensions to MIME types, format byte sizes and write a
 * temporary text export into the cache directory.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 文件处理工具函数
 */
object FileUtils {

    /* ---------- Presigned URL / 本地导入 ---------- */

    /** Presigned 来源类型：0=录音，1=本地导入。 */
    const val PRESIGNED_SOURCE_TYPE_RECORDING = 0

    /**
     * presignedSourceType and isPresignedLocalImport convert between this value and a Boolean, and
     * any int other than 1 reads as not a local import.
     */
    const val PRESIGNED_SOURCE_TYPE_LOCAL_IMPORT = 1

    /** 软件内录音磁盘文件名前缀。 */
    const val LOCAL_RECORDING_DISK_PREFIX = "recording_"

    /** 本地导入音频的磁盘文件名前缀（不区分大小写匹配）。 */
    private const val LOCAL_IMPORT_DISK_PREFIX = "LocalRecording_"

    /**
     * Only the file name is checked, and case is ignored, so "localrecording_x.m4a" also counts.
     */
    fun isLocalImportedAudioFile(file: File): Boolean =
        file.name.startsWith(LOCAL_IMPORT_DISK_PREFIX, ignoreCase = true)

    fun isPresignedLocalImport(sourceType: Int): Boolean =
        sourceType == PRESIGNED_SOURCE_TYPE_LOCAL_IMPORT

    fun presignedSourceType(isLocalImport: Boolean): Int =
        if (isLocalImport) PRESIGNED_SOURCE_TYPE_LOCAL_IMPORT else PRESIGNED_SOURCE_TYPE_RECORDING

    /** 去掉首尾空白后，去掉最后一个「.」及之后后缀。 */
    fun stripFilenameExtension(name: String): String {
        var s = name.trim()
        if (s.isNotBlank()) {
            val dot = s.lastIndexOf('.')
            // dot > 0 keeps a leading dot, so ".env" stays whole, while "a.b.mp3" becomes "a.b".
            if (dot > 0) s = s.substring(0, dot).trim()
        }
        return s
    }

    /** Presigned URL 中不带 query 的访问地址。 */
    fun publicUrlFromPresigned(presigned: String): String = presigned.substringBefore('?')

    /** 录音文件名时间戳格式 */
    private val localRecordingStampFmt =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    /**
     * 在 [dir] 内创建 `recording_yyyyMMdd_HHmmss.[ext]`；已存在则追加 ` (1)`。
     * [ext] 为空时使用 `m4a`。
     */
    fun createLocalRecordingFile(dir: File, ext: String = "m4a"): File {
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // SimpleDateFormat is not thread-safe, so calls to the shared formatter are serialized by
        // locking on it.
        val stamp = synchronized(localRecordingStampFmt) {
            localRecordingStampFmt.format(System.currentTimeMillis())
        }
        // ".MP3" becomes "MP3", and a blank or "." argument falls back to m4a.
        val safeExt = ext.trim().removePrefix(".").ifBlank { "m4a" }
        val base = "${LOCAL_RECORDING_DISK_PREFIX}$stamp.$safeExt"
        // uniqueFile only checks whether a name exists, so the returned File has not been created
        // on disk yet.
        return uniqueFile(dir, base)
    }

    /** 在应用缓存目录写出 TXT（baseName 为 content 时写 content.txt，否则写 summary.txt）。 */
    fun writeTempTxtFile(ctx: Context, baseName: String, content: String): File? {
        return try {
            // Any base name other than "content" (in any case) writes summary.txt, and a later
            // call that picks the same name overwrites the earlier file.
            val safe = if (baseName.equals("content", ignoreCase = true)) "content" else "summary"
            // externalCacheDir can be null, for example when external storage is unavailable, so
            // the internal cacheDir is used instead.
            val dir = ctx.externalCacheDir ?: ctx.cacheDir
            val out = File(dir, "$safe.txt")
            out.writeText(content)
            out
        } catch (e: Exception) {
            Timber.tag("FileUtils").e(e, "%s", "writeTempTxtFile failed")
            null
        }
    }

    /** 在 dir 中找一个不冲突的文件名 */
    fun uniqueFile(dir: File, name: String): File {
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        // A name with no extension, or with only a leading dot, gets "m4a", e.g. "notes" →
        // "notes.m4a", then "notes (1).m4a".
        val ext = if (dot > 0) name.substring(dot + 1) else "m4a"
        var n = 0
        // Counts up from 1 until a free name is found: "a.m4a", "a (1).m4a", "a (2).m4a".
        while (true) {
            val candidate = if (n == 0) "$base.$ext" else "$base ($n).$ext"
            val f = File(dir, candidate)
            if (!f.exists()) return f
            n++
        }
    }

    /**
     * 清理文件名，移除非法字符，确保可以安全保存
     * @param fileName 原始文件名
     * @return 清理后的文件名
     */
    fun sanitizeFileName(fileName: String): String {
        // 替换非法字符与空白
        var sanitized = fileName
            .replace(Regex("[<>:\"/\\\\|?*]"), "_")
            .replace(Regex("\\s+"), "_")
            .trim()

        // 限制文件名长度
        if (sanitized.length > 200) {
            // The cut comes after the replacements, so a long name can lose its extension.
            sanitized = sanitized.take(200)
        }

        return sanitized
    }

    /**
     * 获取 MIME 类型映射
     * @param ext 文件扩展名（不包含点号）
     * @return MIME 类型字符串
     */
    fun mimeFromExt(ext: String): String {
        return when (ext.lowercase(Locale.getDefault())) {
            "wav" -> "audio/wav"
            "mp3" -> "audio/mpeg"
            "flac" -> "audio/flac"
            "aac" -> "audio/aac"
            "m4a" -> "audio/mp4"
            "mp4" -> "audio/mp4"
            else -> "application/octet-stream"
        }
    }

    /**
     * 格式化文件大小为可读字符串
     * @param bytes 文件大小（字节）
     * @return 格式化后的字符串，例如："1.5 MB"
     */
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        // Each step divides by 1024, e.g. 1,572,864 bytes → 1536.0 KB → "1.5 MB", and the decimal
        // separator follows the default locale.
        if (kb < 1024) return String.format(Locale.getDefault(), "%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format(Locale.getDefault(), "%.1f MB", mb)
        val gb = mb / 1024.0
        return String.format(Locale.getDefault(), "%.1f GB", gb)
    }

    /**
     * 生成新的文件名
     * @param userId 用户 ID
     * @param file 原始文件
     * @return 新的文件名，格式：用户ID_时间戳.扩展名
     */
    fun buildNewFileName(userId: String, file: File): String {
        val timestamp = System.currentTimeMillis()
        // The extension is the text after the last dot in the name. With none, user "u1" gets
        // "u1_<millis>.bin".
        val extension = file.extension.ifBlank { "bin" }
        return "${userId}_${timestamp}.$extension"
    }
}
