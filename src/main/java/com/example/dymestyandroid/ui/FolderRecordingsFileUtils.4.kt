/*
 * Downloads a recording from a presigned URL into app storage and attaches the result to its
 * database row, reporting progress on the main thread. The flow is strictly ordered: get the
 * presigned URL, stream the body into a temporary file, move it to its final name, update the
 * row's file metadata, then pull the cloud transcript and mind map. Every callback runs on
 * Dispatchers.Main while the work runs on IO. Any exception at any step ends in onError rather
 * than propagating.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import timber.log.Timber
import java.io.File

/**
 * 从云端下载录音到 filesDir/recordings/；成功后 [RecordingRepository.updateFileMeta]，
 * 并拉取转写 JSON + summary 读取已有思维导图。
 */
suspend fun startCloudDownload(
    ctx: Context,
    repo: RecordingRepository,
    rec: RecordingEntity,
    uid: Int,
    onProgress: (Int) -> Unit,
    onFinished: () -> Unit,
    onError: (Throwable) -> Unit
) = withContext(Dispatchers.IO) {
    try {
        val id = rec.id
        val svc = ApiProvider.service

        // A null operationId throws here and is routed to onError by the catch below.
        val par = svc.presignGet(uid, rec.operationId!!)
        val d = handle(par).data
        val url = d?.url.orEmpty()
        if (url.isBlank()) throw java.io.IOException("presign url is empty")

        val recDir = File(ctx.filesDir, "recordings").apply { if (!exists()) mkdirs() }
        // A non-blank originalName wins over fileName, and either one is trimmed.
        val rawName = (rec.originalName?.takeIf { it.isNotBlank() } ?: rec.fileName).trim()
        // Cutting at both separator styles turns "a/b\\c.mp3" into "c.mp3", so the file always
        // lands directly in recDir.
        val nameOnly = rawName.substringAfterLast('/').substringAfterLast('\\')
        // A name with no dot gets a default extension, e.g. "memo" becomes "memo.m4a".
        val baseName = if (nameOnly.contains('.')) nameOnly else "$nameOnly.m4a"
        val dst = uniqueFile(recDir, baseName)
        val dstPartPath = dst.absolutePath + ".part"
        val partFile = File(dstPartPath)
        // A leftover partial file from an earlier attempt is removed before writing starts.
        if (partFile.exists()) {
            partFile.delete()
        }

        // 先下载到 .part 临时文件，完成后再改名为最终文件
        val dlClient = ApiProvider.downloadClient
        val reqObj = Request.Builder().url(url).get().build()
        val response = dlClient.newCall(reqObj).execute()
        if (!response.isSuccessful) {
            response.close()
            throw java.io.IOException("HTTP ${response.code} from S3. ${response.message}")
        }

        val body = response.body ?: throw java.io.IOException("Response body is null")
        // An unknown or zero length becomes -1, which switches progress reporting to the
        // byte-count branch below.
        val total = body.contentLength().let { if (it > 0) it else -1L }
        var done = 0L
        var lastPct = -1
        var lastReportBytes = 0L
        val buf = ByteArray(256 * 1024)
        body.byteStream().use { ins ->
            partFile.outputStream().buffered(256 * 1024).use { out ->
                while (true) {
                    val n = ins.read(buf)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (total > 0) {
                        // Example: 512 KiB done of 2048 KiB gives 25.
                        val pct = ((done * 100) / total).toInt().coerceIn(0, 100)
                        val byteStep = done - lastReportBytes
                        // A report is sent when the percent changes or at least 100 KiB have
                        // arrived since the last one.
                        if (pct != lastPct || byteStep >= 100 * 1024) {
                            lastPct = pct
                            lastReportBytes = done
                            withContext(Dispatchers.Main) { onProgress(pct) }
                        }
                    } else {
                        val byteStep = done - lastReportBytes
                        if (byteStep >= 100 * 1024) {
                            lastReportBytes = done
                            // With an unknown total, lastPct never changes from -1, so callers
                            // receive -1 on every report.
                            withContext(Dispatchers.Main) { onProgress(lastPct) }
                        }
                    }
                }
                out.flush()
            }
        }
        response.close()

        // An empty download fails here, before the final file is touched.
        if (!partFile.exists() || partFile.length() <= 0L) {
            throw java.io.IOException("download part missing or empty: ${partFile.absolutePath}")
        }
        // If the rename fails, the data is copied instead and the temporary file is then deleted.
        if (!partFile.renameTo(dst)) {
            partFile.copyTo(dst, overwrite = true)
            partFile.delete()
        }
        withContext(Dispatchers.Main) { onProgress(100) }

        repo.updateFileMeta(id, dst.name, dst.absolutePath, false)

        // These cloud fetches run only after the row points at the file, and only for a non-blank
        // operationId.
        rec.operationId?.trim()?.takeIf { it.isNotEmpty() }?.let { op ->
            fetchTranscribeSegmentsFromFileDetail(ApiProvider.service, repo, rec.id, op)
            hydrateSummaryMindMapFromCloud(ApiProvider.service, repo, rec.id, op)
        }
        withContext(Dispatchers.Main) { onFinished() }
    } catch (e: Throwable) {
        Timber.tag("FolderRecordings").e(e, "%s", "download failed")
        withContext(Dispatchers.Main) { onError(e) }
    }
}
