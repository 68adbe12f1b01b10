/*
 * Turns the JSON result of a web mind-map export into a shared PNG: it checks the ok flag and
 * dataUrl, decodes the base64 image, writes it to a timestamped cache file, and opens a system
 * share chooser for it. shareFromExportPayload is the only public entry. Any exception thrown by
 * sharePng or decodeDataUrl is caught there and becomes a false return.
 */
package com.example.dymestyandroid.ui.mindmap

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import com.example.dymestyandroid.R
import com.example.dymestyandroid.locale.startActivitySafely
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import timber.log.Timber

/**
 * 将脑图导出的 PNG dataUrl 写入缓存并分享。
 */
object SummaryMindMapShare {

    /**
     * One Gson instance is reused for every call.
     */
    private val gson = Gson()

    /**
     * A payload without an ok key keeps the default false, so it is treated as a failed export.
     */
    private data class ExportPayload(
        val ok: Boolean = false,
        @SerializedName("dataUrl") val dataUrl: String? = null,
        val error: String? = null,
    )

    /** 解析导出 JSON 后写入缓存并触发系统分享；失败返回 false。 */
    fun shareFromExportPayload(
        context: Context,
        payload: String,
        subject: String,
    ): Boolean {
        return try {
            val wrap = gson.fromJson(payload, ExportPayload::class.java)
            // An empty payload makes fromJson return null, and the exception from reading wrap.ok
            // is handled by the catch below.
            if (wrap.ok != true || wrap.dataUrl.isNullOrBlank()) {
                Timber.tag("SummaryMindMap").w("export failed: %s", wrap.error)
                return false
            }
            sharePng(context, wrap.dataUrl, subject)
            true
        } catch (e: Exception) {
            Timber.tag("SummaryMindMap").e(e, "share parse failed")
            false
        }
    }

    private fun sharePng(context: Context, dataUrl: String, subject: String) {
        val bytes = decodeDataUrl(dataUrl) ?: throw IllegalArgumentException("invalid dataUrl")
        // Falls back to the internal cache when external storage is unavailable.
        val dir = context.externalCacheDir ?: context.cacheDir
        // The millisecond timestamp keeps file names distinct between shares; nothing here deletes
        // old files.
        val out = File(dir, "mind_map_${System.currentTimeMillis()}.png")
        out.writeBytes(bytes)
        // getUriForFile throws IllegalArgumentException when the provider with this authority does
        // not cover the file's directory.
        val uri: Uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            out,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the app chosen in the chooser read the content URI without storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        context.startActivitySafely(
            Intent.createChooser(send, context.getString(R.string.share_via)),
        )
    }

    private fun decodeDataUrl(dataUrl: String): ByteArray? {
        val marker = "base64,"
        // For "data:image/png;base64,<data>" only <data> is decoded; the MIME part before the
        // marker is not checked.
        val idx = dataUrl.indexOf(marker)
        if (idx < 0) return null
        val b64 = dataUrl.substring(idx + marker.length)
        return try {
            // Malformed base64 throws IllegalArgumentException, which becomes null here and then
            // an exception in sharePng.
            Base64.decode(b64, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
