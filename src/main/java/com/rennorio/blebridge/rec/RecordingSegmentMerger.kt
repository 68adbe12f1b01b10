/*
 * Joins recorded audio segment files into one MPEG-4 file, in list order. mergeAacM4a first drops
 * missing or empty files. A single survivor is moved into place by rename, or by copy and then
 * delete. Several survivors are remuxed: each segment's audio samples go into one muxer track,
 * with timestamps shifted by the summed durations of the segments before it. A segment's duration
 * comes from readDurationUs, and from estimateDurationFromLastPts when that yields null.
 * isPlayableAacM4a checks a result for an audio track, and formatBytes and estimateRemuxHint only
 * build log text.
 */
package com.rennorio.blebridge.rec

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import timber.log.Timber

/**
 * 合并多个 AAC/M4A 分片：
 *  1) 多段时用 MediaMuxer 按列表顺序 remux；只有一段时直接重命名（失败则复制）。
 *  2) 分片 PTS 偏移用 MediaExtractor 探测 durationUs；失败则从该段最后采样 PTS 估算。
 */
object RecordingSegmentMerger {

    private const val TAG = "RecordingSegmentMerger"

    /** 按列表顺序合并为单个 .m4a；成功返回 [outputFile]，失败返回 null。 */
    fun mergeAacM4a(segmentFiles: List<File>, outputFile: File): File? {
        // If every file is missing or zero-length, the method returns null.
        val inputs = segmentFiles.filter { it.exists() && it.length() > 0 }
        if (inputs.isEmpty()) {
            Timber.tag(TAG).w("merge: no valid segments")
            return null
        }
        if (inputs.size == 1) {
            val t0 = System.currentTimeMillis()
            return runCatching {
                val src = inputs[0]
                // When the lone segment already sits at the output path, it returns at once,
                // because the delete below would otherwise remove the only data.
                if (src.absolutePath == outputFile.absolutePath) {
                    return@runCatching outputFile
                }
                if (outputFile.exists()) outputFile.delete()
                // renameTo reports failure by returning false rather than throwing, so the copy
                // branch runs only on a false result.
                if (src.renameTo(outputFile)) {
                    Timber.tag(TAG).i("merge OK mode=rename costMs=${System.currentTimeMillis() - t0} out=${formatBytes(outputFile.length())} → ${outputFile.name} (no remux)")
                    outputFile
                } else {
                    val total = src.length()
                    Timber.tag(TAG).i("merge start mode=copy in=${formatBytes(total)} ${inputs.joinToString { "${it.name}=${formatBytes(it.length())}" }}")
                    src.copyTo(outputFile, overwrite = true)
                    // A failed delete of the source is only logged, and the copied output is still
                    // returned.
                    if (!src.delete()) Timber.tag(TAG).w("copy ok but delete src failed: ${src.absolutePath}")
                    Timber.tag(TAG).i("merge OK mode=copy costMs=${System.currentTimeMillis() - t0} out=${formatBytes(outputFile.length())} → ${outputFile.name}")
                    outputFile
                }
            }.getOrElse { e ->
                Timber.tag(TAG).e(e, "%s", "merge FAIL mode=promote costMs=${System.currentTimeMillis() - t0}: ${e.message}")
                // Any exception thrown during the rename or copy makes the single-segment path
                // return null.
                null
            }
        }

        val totalIn = inputs.sumOf { it.length() }
        val inList = inputs.joinToString { "${it.name}=${formatBytes(it.length())}" }
        val mergeStartAt = System.currentTimeMillis()
        Timber.tag(TAG).i(
            "merge start mode=remux segs=${inputs.size} in=${formatBytes(totalIn)} ≈${estimateRemuxHint(totalIn)} | $inList"
        )

        outputFile.parentFile?.mkdirs()
        // Any older output is removed before MediaMuxer opens the same path.
        if (outputFile.exists()) outputFile.delete()

        // These values persist across segments: audioTrack stays -1 until a track is added,
        // ptsOffset holds the running timeline offset, and muxerStarted tells the catch block
        // whether stop is allowed.
        var muxer: MediaMuxer? = null
        var audioTrack = -1
        var ptsOffset = 0L
        var muxerStarted = false

        return try {
            muxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            for ((segIdx, segFile) in inputs.withIndex()) {
                val segStartAt = System.currentTimeMillis()
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(segFile.absolutePath)
                    val inTrack = selectAudioTrack(extractor)
                    if (inTrack == null) {
                        Timber.tag(TAG).w("skip segment without audio: ${segFile.name}")
                        // continue still runs the finally that releases the extractor, and a
                        // skipped segment adds nothing to ptsOffset.
                        continue
                    }
                    extractor.selectTrack(inTrack)
                    val inFormat = extractor.getTrackFormat(inTrack)

                    // MediaMuxer takes tracks only before start, so the first segment with audio
                    // fixes the single track's format, and later segments write into it without a
                    // format check.
                    if (audioTrack < 0) {
                        audioTrack = muxer.addTrack(inFormat)
                        muxer.start()
                        muxerStarted = true
                    }

                    // Falls back to 256 * 1024 = 262144 bytes when the key is absent or not
                    // positive.
                    val maxInput = (if (inFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) inFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0)
                        .let { it.takeIf { m -> m > 0 } ?: (256 * 1024) }
                    val buffer = ByteBuffer.allocateDirect(maxInput)
                    val info = MediaCodec.BufferInfo()
                    // 最后一个已写入采样的 PTS（已含本段偏移）
                    var lastPtsThisSeg = 0L
                    while (true) {
                        info.offset = 0
                        // readSampleData returns a negative size at the end of the track, which
                        // ends the loop.
                        info.size = extractor.readSampleData(buffer, 0)
                        if (info.size < 0) break
                        // Negative sample times are clamped to 0 before the offset is added. For
                        // example, a sample at 40_000 µs with ptsOffset 60_000_000 is written at
                        // 60_040_000.
                        info.presentationTimeUs = extractor.sampleTime.coerceAtLeast(0L) + ptsOffset
                        info.flags = extractor.sampleFlags
                        lastPtsThisSeg = info.presentationTimeUs
                        muxer.writeSampleData(audioTrack, buffer, info)
                        extractor.advance()
                    }

                    // readDurationUs reopens the segment with a fresh extractor to read its
                    // container duration, and only a null result uses the last-sample estimate.
                    val segDurUs = readDurationUs(segFile) ?: estimateDurationFromLastPts(lastPtsThisSeg, ptsOffset)
                    ptsOffset += segDurUs
                    val segCostMs = System.currentTimeMillis() - segStartAt
                    Timber.tag(TAG).i(
                        "merge remux seg[$segIdx/${inputs.size}] ${segFile.name} in=${formatBytes(segFile.length())} costMs=$segCostMs ptsUs=$ptsOffset"
                    )
                } finally {
                    runCatching { extractor.release() }
                }
            }

            // This branch is reached when no segment had an audio track, so the muxer was never
            // started.
            if (!muxerStarted || audioTrack < 0) {
                val costMs = System.currentTimeMillis() - mergeStartAt
                Timber.tag(TAG).e("merge FAIL: muxer never started costMs=$costMs")
                runCatching { muxer?.release() }
                muxer = null
                outputFile.delete()
                return null
            }

            // Setting muxer to null after release stops the catch block from releasing it a second
            // time.
            muxer.stop()
            muxer.release()
            muxer = null
            if (!outputFile.exists() || outputFile.length() <= 0L) {
                Timber.tag(TAG).e("merge FAIL: empty output costMs=${System.currentTimeMillis() - mergeStartAt}")
                outputFile.delete()
                return null
            }
            val costMs = System.currentTimeMillis() - mergeStartAt
            Timber.tag(TAG).i(
                "merge OK mode=remux costMs=$costMs segs=${inputs.size} in=${formatBytes(totalIn)} out=${formatBytes(outputFile.length())} → ${outputFile.name}"
            )
            outputFile
        } catch (e: Throwable) {
            val costMs = System.currentTimeMillis() - mergeStartAt
            Timber.tag(TAG).e(e, "%s", "merge FAIL mode=remux costMs=$costMs in=${formatBytes(totalIn)} segs=${inputs.size}: ${e.message}")
            // MediaMuxer.stop throws on a muxer that was never started, so it is guarded by
            // muxerStarted.
            runCatching { if (muxerStarted) muxer?.stop() }
            runCatching { muxer?.release() }
            outputFile.delete()
            null
        }
    }

    /** 按输入大小粗略估算音频时长，用于日志提示。 */
    private fun estimateRemuxHint(totalBytes: Long): String {
        // Converts bytes to MiB and assumes 1.4 MiB per minute. For example, 14 MiB gives "10min".
        val mb = totalBytes / 1.048576e6
        val approxSec = (mb / 1.4).let { "%.0fmin".format(it) }
        return "%.1fMB(~%s audio, remux wall-clock ∝ size)".format(mb, approxSec)
    }

    /**
     * Uses 1024-based units. For example, 1536 gives "1.5KB".
     */
    private fun formatBytes(n: Long): String = when {
        n < 1024 -> "${n}B"
        n < 1024 * 1024 -> "%.1fKB".format(n / 1024.0)
        n < 1024L * 1024L * 1024L -> "%.1fMB".format(n / (1024.0 * 1024.0))
        else -> "%.2fGB".format(n / (1024.0 * 1024.0 * 1024.0))
    }

    /** 是否含可读的音轨（合并产物校验）。 */
    fun isPlayableAacM4a(file: File): Boolean {
        // A missing or empty file returns false before any extractor is opened.
        if (!file.exists() || file.length() <= 0L) return false
        val extractor = MediaExtractor()
        // Any exception from setDataSource counts as not playable, and the extractor is released
        // on both outcomes.
        val playable = runCatching {
            extractor.setDataSource(file.absolutePath)
            selectAudioTrack(extractor) != null
        }.getOrDefault(false)
        runCatching { extractor.release() }
        return playable
    }

    /**
     * Returns the index of the first track whose MIME starts with "audio/", skips tracks that have
     * no MIME, and returns null if no track matches.
     */
    private fun selectAudioTrack(extractor: MediaExtractor): Int? {
        for (i in 0 until extractor.trackCount) {
            val fmt = extractor.getTrackFormat(i)
            val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("audio/")) return i
        }
        return null
    }

    /**
     * Returns null when the file cannot be opened, has no audio track, or lacks KEY_DURATION, and
     * clamps a negative duration to 0.
     */
    private fun readDurationUs(file: File): Long? {
        val extractor = MediaExtractor()
        return runCatching {
            extractor.setDataSource(file.absolutePath)
            val track = selectAudioTrack(extractor) ?: return@runCatching null
            val fmt = extractor.getTrackFormat(track)
            if (fmt.containsKey(MediaFormat.KEY_DURATION)) {
                fmt.getLong(MediaFormat.KEY_DURATION).coerceAtLeast(0L)
            } else {
                null
            }
        }.getOrNull().also {
            runCatching { extractor.release() }
        }
    }

    /**
     * Subtracts the segment's starting offset from its last written PTS, then adds a fixed 20,000
     * µs. For example, offset 10_000_000 and last PTS 12_480_000 give 2_500_000. A segment with no
     * samples keeps lastPts at 0, which clamps to 0 and yields 20_000.
     */
    private fun estimateDurationFromLastPts(lastPtsUs: Long, ptsOffsetBeforeSeg: Long): Long =
        (lastPtsUs - ptsOffsetBeforeSeg).coerceAtLeast(0L) + 20_000L
}
