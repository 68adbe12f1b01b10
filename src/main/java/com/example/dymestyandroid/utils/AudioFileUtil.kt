package com.example.dymestyandroid.utils

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import timber.log.Timber

/** 本地音频文件信息（时长）。 */
object AudioFileUtil {
    private const val TAG = "AudioFileUtil"

    /**
     * Duration in milliseconds of a local file path or a `content://` / `file://` uri ([context]
     * is needed for content uris). Falls back to the WAV header when the retriever gives nothing.
     * Returns null when the duration cannot be read.
     */
    fun getDurationMs(path: String, context: Context? = null): Long? {
        if (path.isBlank()) return null
        val fromRetriever = runCatching {
            val r = MediaMetadataRetriever()
            try {
                val uri = Uri.parse(path)
                if (context != null && (uri.scheme == "content" || uri.scheme == "file")) {
                    r.setDataSource(context, uri)
                } else {
                    r.setDataSource(path)
                }
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } finally {
                r.release()
            }
        }.onFailure {
            Timber.tag(TAG).w("retriever fail path=$path: ${it.message}")
        }.getOrNull()
        if (fromRetriever != null && fromRetriever > 0L) return fromRetriever
        return wavDurationMs(path)
    }

    /** Reads byte rate and data size from a plain WAV file; null when it is not one. */
    private fun wavDurationMs(path: String): Long? = runCatching {
        val file = File(path)
        if (!file.isFile || file.length() <= Pcm16Wav.HEADER_BYTES) return@runCatching null
        RandomAccessFile(file, "r").use { raf ->
            val header = ByteArray(Pcm16Wav.HEADER_BYTES)
            raf.readFully(header)
            if (!Pcm16Wav.isRiffWav(header)) return@use null
            val byteRate = ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int
            if (byteRate <= 0) return@use null
            val dataBytes = file.length() - Pcm16Wav.HEADER_BYTES
            dataBytes * 1000L / byteRate
        }
    }.getOrNull()
}
