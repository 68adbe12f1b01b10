/*
 * Turns an audio file into a fixed-length array of 0..1 loudness values for drawing a waveform.
 * The public entry points choose a point count, either the one passed in or one derived from the
 * file's duration. extractLinearSourceAmps then tries a RIFF/WAVE parser that computes per-bucket
 * RMS. If that yields nothing audible, it runs a MediaExtractor plus MediaCodec decode loop that
 * hands each output buffer to accumulateBuckets. The linear result is then either peak-normalized
 * (extractIosAlignedBars) or reshaped through a dB curve and asymmetric smoothing
 * (extractNormalizedSourceAmps). The object keeps no mutable state, and each call opens and
 * releases its own file handles, extractor, codec and metadata retriever.
 */
package com.example.dymestyandroid.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import timber.log.Timber

/**
 * 离线音频波形抽取：
 * 1. 优先尝试 WAV PCM 快路径（可提取则直接返回）
 * 2. 否则回退 MediaCodec 真正解码并提取波形（m4a/aac 通常走这里）
 * 3. 最后兜底返回静音
 *
 * 未指定点数时由 [resolveAdaptiveSampleCount] 按时长自适应：≈[ADAPTIVE_POINTS_PER_SECOND]×秒，钳在
 * [[MIN_ADAPTIVE_SOURCE_SAMPLE_COUNT], MAX_ADAPTIVE_SOURCE_SAMPLE_COUNT]（约 2.4s→86pt … 30s→1080pt … 90s→1600pt）。
 */
object OfflineWaveformExtractor {
    private const val TAG = "OfflineWaveform"
    const val DEFAULT_BAR_COUNT = 60
    const val DEFAULT_SOURCE_SAMPLE_COUNT = 1024
    /**
     * A value counts as audible only above this; hasSignal, normalizeByPeak and
     * mapLinearFsToRecordingStyleAmps all test against it.
     */
    private const val MIN_SIGNAL_EPS = 0.00001f

    /**
     * 解码时每处理多少个输出缓冲检查一次协程是否仍 active。
     */
    private const val CANCEL_CHECK_EVERY_OUTPUT_BUFFERS = 32

    /**
     * 按录音时长自适应抽样点数的陡度：约 `每秒条数 × 秒`。系数越大，
     * 总点数涨得越快（条更密）；与 min/max 共同决定实际点数。
     */
    private const val ADAPTIVE_POINTS_PER_SECOND = 36f
    /**
     * Clamp range for adaptive counts: 1 s gives 36 points, which is raised to 80; 60 s gives
     * 2160, which is cut to 1600.
     */
    private const val MIN_ADAPTIVE_SOURCE_SAMPLE_COUNT = 80
    private const val MAX_ADAPTIVE_SOURCE_SAMPLE_COUNT = 1600

    /**
     * 全长最多检查的帧数，超出时按步长跳读。
     */
    private const val MAX_TOTAL_INSPECTED_FRAMES = 60_000L

    /** 归一化后的源级波形数据：峰值归一后再经 dB 整形与平滑。 */
    suspend fun extractNormalizedSourceAmps(
        file: File,
        sampleCount: Int = 0
    ): FloatArray {
        // A count of 0 is passed through and resolved to the adaptive count inside
        // extractLinearSourceAmps.
        val linearFs = extractLinearSourceAmps(file, sampleCount)
        // A near-silent result is returned as is, keeping its tiny values instead of passing it
        // through the dB shaping.
        if (!hasSignal(linearFs)) return linearFs
        return mapLinearFsToRecordingStyleAmps(linearFs)
    }

    /**
     * .wav 文件按 PCM16（44 字节头）分段取峰值再归一（最大为 1）。
     * 失败、结果为空或其它格式时回退 [extractLinearSourceAmps] + [normalizeByPeak]。
     */
    suspend fun extractIosAlignedBars(file: File, barCount: Int = DEFAULT_BAR_COUNT): FloatArray {
        // A missing, empty or zero-bar request yields an all-zero array; a negative barCount
        // yields an empty array.
        if (!file.isFile || file.length() <= 0L || barCount <= 0) {
            return FloatArray(barCount.coerceAtLeast(0)) { 0f }
        }
        // Only a .wav extension enters the fast path; an exception is logged and an empty result
        // falls through, so both end up in the generic path below.
        if (file.extension.equals("wav", ignoreCase = true)) {
            runCatching { extractIosLikePcm16WavBars(file, barCount) }
                .onFailure { e -> Timber.tag(TAG).w(e, "%s", "ios-like wav extract failed: ${e.message}") }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.let { bars ->
                    Timber.tag(TAG).d("extract(ios-wav) file=${file.name} bytes=${file.length()} ${ampsStats("bars", bars)}")
                    return bars
                }
        }
        // Here barCount doubles as the point count, so no adaptive sizing happens on this path.
        val linear = extractLinearSourceAmps(file, barCount)
        // Scales the loudest bar to exactly 1, matching the fast path's output range.
        val bars = normalizeByPeak(linear)
        Timber.tag(TAG).d("extract(ios-fallback) file=${file.name} bytes=${file.length()} ${ampsStats("linear", linear)} ${ampsStats("bars", bars)}")
        return bars
    }

    /**
     * Reads the file as raw 16-bit little-endian samples after a fixed 44-byte header, without
     * inspecting the header itself. It splits the samples into barCount consecutive buckets and
     * keeps each bucket's absolute peak, then peak-normalizes the buckets.
     */
    private fun extractIosLikePcm16WavBars(file: File, barCount: Int): FloatArray {
        val fileLen = file.length()
        if (fileLen <= 44L) {
            return FloatArray(barCount) { 0f }
        }
        // Each 2-byte value counts as one frame, so 2044 bytes give 1000 frames.
        val frames = (fileLen - 44L) / 2L
        if (frames <= 0L) {
            return FloatArray(barCount) { 0f }
        }
        // With 1000 frames and 60 bars, each bucket gets 16 frames; when frames are fewer than
        // bars, each bucket gets 1.
        val framesPerBucket = (frames / barCount).coerceAtLeast(1L)
        val out = FloatArray(barCount) { 0f }
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(44L)
            var offsetFrames = 0L
            for (bi in 0 until barCount) {
                val remFrames = frames - offsetFrames
                // Buckets past the end of the data stay 0, which happens when there are fewer
                // frames than bars.
                if (remFrames <= 0L) {
                    out[bi] = 0f
                    continue
                }
                // The last bucket takes all remaining frames: in the 1000/60 case, 59 × 16 = 944,
                // so bucket 59 covers 56 frames.
                val bucketFrames = if (bi == barCount - 1) remFrames else minOf(framesPerBucket, remFrames)
                var remaining = bucketFrames
                var bucketPeak = 0
                val readBuf = ByteArray(4096 * 2)
                while (remaining > 0L) {
                    val chunkFrames = minOf(4096L, remaining).toInt()
                    // Reads at most 4096 frames per call, so peak tracking never needs the whole
                    // bucket in memory.
                    val n = raf.read(readBuf, 0, chunkFrames * 2)
                    if (n <= 0) break
                    val readFrames = n / 2
                    var i = 0
                    while (i < readFrames) {
                        val lo = readBuf[i * 2].toInt() and 0xff
                        val hi = readBuf[i * 2 + 1].toInt() shl 8
                        // Combines bytes as little-endian and sign-extends through Short; bytes
                        // 0x00, 0x80 become -32768, whose absolute value 32768 still fits in Int.
                        val s = (lo or hi).toShort().toInt()
                        val a = kotlin.math.abs(s)
                        if (a > bucketPeak) bucketPeak = a
                        i++
                    }
                    remaining -= readFrames.toLong()
                    // A short read means end of file, so the bucket stops with the peak found so
                    // far.
                    if (readFrames < chunkFrames) break
                }
                out[bi] = bucketPeak.toFloat()
                offsetFrames += bucketFrames
            }
        }
        return normalizeByPeak(out)
    }

    /**
     * Chooses between the WAV parser and the codec decode; both return one linear 0..1 value per
     * point.
     */
    private suspend fun extractLinearSourceAmps(file: File, sampleCount: Int = 0): FloatArray {
        val targetCount = resolveAdaptiveSampleCount(file, sampleCount)
        if (!file.isFile || file.length() <= 0L) return silenceAmps(targetCount)

        // 先试 WAV 快路径，但若 WAV 结果接近静音，则继续走 MediaCodec。
        val wavAmps = runCatching { extractFromWavPcm16IfApplicable(file, targetCount) }.getOrNull()
        // A WAV result only wins if some point exceeds the silence threshold; otherwise the codec
        // gets a chance.
        if (wavAmps != null && hasSignal(wavAmps)) return wavAmps

        val codecResult = runCatching { decodeWithMediaCodec(file, targetCount) }
            .onFailure { e ->
                if (e is CancellationException) throw e
                Timber.tag(TAG).w(e, "%s", "MediaCodec waveform failed: ${e.message}")
            }
            .getOrNull()
        // Any codec failure is turned into silence, so this method does not throw for unreadable
        // media.
        val codecAmps = codecResult ?: silenceAmps(targetCount)
        // The codec result is kept when it has signal, or when there is no WAV result to prefer.
        if (hasSignal(codecAmps) || wavAmps == null) return codecAmps

        // 两条路径都几乎静音时，返回 wav 解析结果。
        Timber.tag(TAG).w("both wav+codec are near-silent, keep wav result file=${file.name} bytes=${file.length()}")
        return wavAmps
    }

    /** 等价于 extractNormalizedSourceAmps。 */
    suspend fun extractNormalizedBars(file: File, barCount: Int = DEFAULT_BAR_COUNT): FloatArray =
        extractNormalizedSourceAmps(file, barCount)

    /**
     * All-zero array of the requested length, used as the fallback whenever nothing can be
     * measured.
     */
    private fun silenceAmps(barCount: Int): FloatArray = FloatArray(barCount) { 0f }

    /**
     * [requestedSampleCount] 大于 0 时沿用，否则按 [resolveDurationUs] 得到秒长
     * 再 × [ADAPTIVE_POINTS_PER_SECOND] 并夹紧，**长录音本身也有更多条（非「短≈多·长≈少」）**。
     * 时长未知或非正时返回 [DEFAULT_SOURCE_SAMPLE_COUNT]。
     */
    private fun resolveAdaptiveSampleCount(file: File, requestedSampleCount: Int): Int {
        // An explicit positive count always wins, even for very long files.
        if (requestedSampleCount > 0) return requestedSampleCount
        val durationUs = resolveDurationUs(file) ?: return DEFAULT_SOURCE_SAMPLE_COUNT
        if (durationUs <= 0L) return DEFAULT_SOURCE_SAMPLE_COUNT
        val sec = durationUs.toDouble() / 1_000_000.0
        // Example: a 30 s file gives 30 × 36 = 1080 points, inside the clamp; 2.4 s gives 86.
        val raw = (sec.toFloat() * ADAPTIVE_POINTS_PER_SECOND).toInt()
        return raw.coerceIn(MIN_ADAPTIVE_SOURCE_SAMPLE_COUNT, MAX_ADAPTIVE_SOURCE_SAMPLE_COUNT)
    }

    /**
     * Parses the RIFF chunk list for fmt and data chunks, then returns per-bucket RMS. It accepts
     * only mono or stereo 16-bit integer PCM or 32-bit float; any other layout returns null so the
     * caller falls back to MediaCodec.
     */
    private fun extractFromWavPcm16IfApplicable(file: File, barCount: Int): FloatArray? {
        RandomAccessFile(file, "r").use { raf ->
            if (raf.length() < 44L) return null
            val riff = ByteArray(12)
            raf.readFully(riff)
            // The first 12 bytes must read RIFF, then four size bytes, then WAVE; anything else is
            // not treated as WAV.
            if (riff[0] != 'R'.code.toByte() || riff[1] != 'I'.code.toByte() || riff[2] != 'F'.code.toByte() || riff[3] != 'F'.code.toByte()) return null
            if (riff[8] != 'W'.code.toByte() || riff[9] != 'A'.code.toByte() || riff[10] != 'V'.code.toByte() || riff[11] != 'E'.code.toByte()) return null

            var pos = 12L
            var dataOffset = -1L
            var dataSize = 0L
            var audioFormatTag = 0
            var channels = 0
            var sampleRate = 0
            var bitsPerSample = 0
            var blockAlign = 0
            var subFormatForTag65534: Int? = null

            // Walks chunk headers of 4-byte id plus 4-byte little-endian size until the file ends
            // or a non-empty data chunk is found.
            while (pos + 8 <= raf.length()) {
                raf.seek(pos)
                val header = ByteArray(8)
                raf.readFully(header)
                val chunkId = String(header, 0, 4, Charsets.US_ASCII)
                // The size is read as unsigned 32 bits so values above 2 GiB do not turn negative.
                val chunkSize = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffff_ffffL
                val dataStart = raf.filePointer
                if (chunkId == "fmt ") {
                    if (chunkSize < 16L) {
                        // RIFF pads odd-sized chunks to even length, so a 17-byte chunk advances
                        // pos by 18 bytes.
                        pos = dataStart + chunkSize + (chunkSize and 1L)
                        continue
                    }
                    // Caps the fmt read at 8192 bytes; pos still advances by the declared size.
                    val fmtLen = minOf(chunkSize.toInt(), 8192)
                    val fmt = ByteArray(fmtLen)
                    raf.readFully(fmt)
                    pos = dataStart + chunkSize + (chunkSize and 1L)
                    val fb = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN)
                    audioFormatTag = fb.short.toInt() and 0xffff
                    channels = fb.short.toInt() and 0xffff
                    sampleRate = fb.int
                    // Skips the byte-rate field, which is not needed because the frame size comes
                    // from blockAlign and bitsPerSample.
                    fb.int
                    blockAlign = fb.short.toInt() and 0xffff
                    bitsPerSample = fb.short.toInt() and 0xffff
                    // For the extensible format tag, the first four bytes of the sub-format GUID
                    // at fmt offset 24 are read as the actual format code.
                    if (audioFormatTag == 0xFFFE && chunkSize >= 40L && fmtLen >= 40) {
                        val subGuidFirst = ByteBuffer.wrap(fmt, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int
                        subFormatForTag65534 = subGuidFirst
                    }
                } else if (chunkId == "data") {
                    dataOffset = dataStart
                    dataSize = chunkSize
                    pos = dataStart + chunkSize + (chunkSize and 1L)
                } else {
                    pos = dataStart + chunkSize + (chunkSize and 1L)
                }
                // The walk stops at the first non-empty data chunk, so a fmt chunk after it is
                // never read and the channel check below then returns null.
                if (dataOffset >= 0 && dataSize > 0L) break
            }
            if (dataOffset < 0 || dataSize <= 0L) return null
            // Channels must be 1 or 2, because the integer decode below reads at most two samples
            // per frame.
            if (channels < 1 || channels >= 3 || sampleRate <= 0 || bitsPerSample <= 0) return null
            val nBytesPerSample = bitsPerSample / 8 * channels
            if (nBytesPerSample <= 0) return null
            // Takes the larger of the declared blockAlign and the computed sample width, so padded
            // frames are skipped correctly.
            val bytesPerFrame = maxOf(blockAlign, nBytesPerSample)
            if (bytesPerFrame <= 0) return null

            val bytesPerFrameL = bytesPerFrame.toLong()
            if (dataSize < bytesPerFrameL) return null

            val resolvedFormat = when {
                // An extensible header whose sub-format was not read is rejected.
                audioFormatTag == 0xFFFE -> subFormatForTag65534 ?: return null
                else -> audioFormatTag
            }
            // 格式码：1 = PCM 整数，3 = IEEE float
            val isFormatPcmInt16 = bitsPerSample == 16 && resolvedFormat == 1
            val isFormatFloat32 = bitsPerSample == 32 && resolvedFormat == 3
            if (!isFormatPcmInt16 && !isFormatFloat32) return null

            // Trailing bytes that do not fill a whole frame are ignored.
            val frameCount = dataSize / bytesPerFrameL
            if (frameCount <= 0L) return null

            val bucketSqSum = FloatArray(barCount)
            val bucketCount = IntArray(barCount)
            // 帧数过多时按步长跳读，总共约检查 MAX_TOTAL_INSPECTED_FRAMES 帧
            val stride = (frameCount / MAX_TOTAL_INSPECTED_FRAMES).coerceAtLeast(1L).toInt()
            // Read buffer of 32768 frames clamped to 16 KiB to 1 MiB; stereo 16-bit gives 4 ×
            // 32768 = 131072 bytes.
            val readBuf = (bytesPerFrameL * 32768).coerceIn(16384L, 1048576L).toInt()
            val scratch = ByteArray(readBuf)
            var consumed = 0L
            raf.seek(dataOffset)
            while (consumed < frameCount) {
                val remainFrames = frameCount - consumed
                // Always at least 1 frame, because the buffer is at least 16384 bytes and
                // bytesPerFrame is checked against dataSize.
                val framesPerRead = readBuf / bytesPerFrame
                if (framesPerRead <= 0) break
                // Never asks for more frames than remain, so audio past the data chunk is not
                // read.
                val bytesN = minOf(remainFrames, framesPerRead.toLong()).toInt() * bytesPerFrame
                val n = raf.read(scratch, 0, bytesN)
                if (n <= 0) break
                val frames = n / bytesPerFrame
                var local = 0
                while (local < frames) {
                    val rel = consumed + local
                    // Maps a frame to a bucket by its position in the data: frame 500 of 1000 with
                    // 60 bars lands in bucket 30.
                    val g = ((rel * barCount) / frameCount).toInt().coerceIn(0, barCount - 1)
                    val frameOff = local * bytesPerFrame
                    val peak: Float = if (isFormatPcmInt16) {
                        when (channels) {
                            1 -> kotlin.math.abs(
                                (((scratch[frameOff + 1].toInt() shl 8) or (scratch[frameOff].toInt() and 0xff)).toShort()).toInt()
                            ).toFloat()
                            else -> {
                                val l = (scratch[frameOff].toInt() and 0xff) or (scratch[frameOff + 1].toInt() shl 8)
                                val r = (scratch[frameOff + 2].toInt() and 0xff) or (scratch[frameOff + 3].toInt() shl 8)
                                // For stereo, the frame's level is the louder of the two channels.
                                kotlin.math.max(kotlin.math.abs(l.toShort().toInt()), kotlin.math.abs(r.toShort().toInt())).toFloat()
                            }
                        }
                    } else {
                        var acc = 0f
                        for (ch in 0 until channels) {
                            val off = frameOff + ch * 4
                            // Float samples are already full-scale at 1.0, so no division is
                            // applied later.
                            val fv = leFloat32(scratch, off)
                            val af = kotlin.math.abs(fv)
                            if (af > acc) acc = af
                        }
                        acc
                    }
                    val v = peak.coerceAtLeast(0f)
                    // Squares are summed per bucket for the RMS computed after the read loop.
                    bucketSqSum[g] += v * v
                    bucketCount[g]++
                    local += stride
                }
                // Counts every frame read, not just the inspected ones; the stride restarts at the
                // start of each read.
                consumed += frames
            }

            // 每个桶取均方根
            val bars = FloatArray(barCount) { i ->
                val count = bucketCount[i]
                // Buckets that received no inspected frame stay 0.
                val rms = if (count > 0) kotlin.math.sqrt(bucketSqSum[i] / count) else 0f
                if (isFormatPcmInt16) {
                    (rms / 32768f).coerceIn(0f, 1f)
                } else {
                    rms.coerceIn(0f, 1f)
                }
            }
            Timber.tag(TAG).d("extract(wav) file=${file.name} bytes=${file.length()} ${ampsStats("linearFs", bars)}")
            return bars
        }
    }

    /** A MediaExtractor on [file]; released again when the source can't be set. */
    private fun openExtractor(file: File): MediaExtractor = MediaExtractor().apply {
        try {
            setDataSource(file.absolutePath)
        } catch (e: Exception) {
            release()
            throw e
        }
    }

    /**
     * Decodes the first audio track to PCM and accumulates, per bucket, the mean of per-frame
     * channel peaks. Buckets are placed by presentation time, so the metadata duration is
     * required; without a positive duration the method returns silence without opening a decoder.
     */
    private suspend fun decodeWithMediaCodec(file: File, barCount: Int): FloatArray {
        val durationUs = resolveDurationUs(file) ?: return silenceAmps(barCount)
        if (durationUs <= 0L) return silenceAmps(barCount)

        val extractor = openExtractor(file)
        val (audioTrackIndex, format) = (0 until extractor.trackCount).asSequence()
            .map { index -> index to extractor.getTrackFormat(index) }
            .firstOrNull { (_, trackFormat) ->
                trackFormat.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: run {
            extractor.release()
            return silenceAmps(barCount)
        }
        extractor.selectTrack(audioTrackIndex)

        // Never null here, because the track was chosen for having an audio/ MIME.
        val mime = format.getString(MediaFormat.KEY_MIME)!!
        val codec = try {
            MediaCodec.createDecoderByType(mime)
        } catch (e: Exception) {
            // The extractor is released here because the finally below only covers code after the
            // codec exists.
            extractor.release()
            throw e
        }
        return try {
            codec.configure(format, null, null, 0)
            codec.start()

            // Initial values from the track format; they are replaced when the decoder reports its
            // output format.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            val bucketAmpSum = FloatArray(barCount)
            val bucketAmpCount = IntArray(barCount)

            val bufferInfo = MediaCodec.BufferInfo()
            var sawInputEOS = false
            var sawOutputEOS = false
            // Counts consecutive empty output polls; it is reset by any real output or format
            // event.
            var outputStall = 0
            // 每处理 CANCEL_CHECK_EVERY_OUTPUT_BUFFERS 个输出缓冲检查一次协程是否已取消。
            var outputBatchesSinceCancelPoll = 0

            do {
                // 协程取消后尽早结束解码。
                currentCoroutineContext().ensureActive()

                if (!sawInputEOS) {
                    val inIndex = codec.dequeueInputBuffer(10_000L)
                    if (inIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inIndex)!!
                        inputBuffer.clear()
                        // A negative sample size means the extractor has no more data, so an empty
                        // buffer flagged end-of-stream is queued once.
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        if (sampleSize >= 0) {
                            // The sample time becomes the presentation time on the matching output
                            // buffer, which accumulateBuckets uses for bucket placement.
                            codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        } else {
                            codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEOS = true
                        }
                    }
                }

                val outIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000L)
                when {
                    outIndex >= 0 -> {
                        outputStall = 0
                        outputBatchesSinceCancelPoll++
                        if (bufferInfo.size > 0) {
                            val outBuffer = codec.getOutputBuffer(outIndex)!!
                            // Restricts the buffer to the valid decoded bytes before accumulating
                            // them.
                            outBuffer.position(bufferInfo.offset)
                            outBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            accumulateBuckets(
                                buffer = outBuffer,
                                presentationTimeUs = bufferInfo.presentationTimeUs,
                                durationUs = durationUs,
                                sampleRate = sampleRate,
                                channelCount = channels,
                                pcmEncoding = pcmEncoding,
                                bucketAmpSum = bucketAmpSum,
                                bucketAmpCount = bucketAmpCount
                            )
                        }
                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawOutputEOS = true
                        }
                        // Every dequeued output buffer is handed back, including empty ones and
                        // the final end-of-stream one.
                        codec.releaseOutputBuffer(outIndex, false)

                        // Checks cancellation again every 32 output buffers; if it is seen here,
                        // the buckets filled so far are returned instead of throwing.
                        if (outputBatchesSinceCancelPoll >= CANCEL_CHECK_EVERY_OUTPUT_BUFFERS) {
                            outputBatchesSinceCancelPoll = 0
                            if (!currentCoroutineContext().isActive) {
                                val partial = FloatArray(barCount) { i ->
                                    if (bucketAmpCount[i] > 0) {
                                        (bucketAmpSum[i] / bucketAmpCount[i]).coerceIn(0f, 1f)
                                    } else {
                                        0f
                                    }
                                }
                                Timber.tag(TAG).d(
                                    "extract(codec-partial) file=${file.name} bytes=${file.length()} ${ampsStats("linearFs", partial)}"
                                )
                                return partial
                            }
                        }
                    }
                    // The output format can differ from the track format, so later buffers use the
                    // decoder's reported rate, channels and encoding; a missing encoding key means
                    // 16-bit.
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        outputStall = 0
                        val outFormat = codec.outputFormat
                        sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        pcmEncoding = if (outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        } else {
                            AudioFormat.ENCODING_PCM_16BIT
                        }
                    }
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        outputStall++
                        if (sawInputEOS && outputStall > 200) {
                            Timber.tag(TAG).w("decoder stalled after input EOS; stop early")
                            sawOutputEOS = true
                        }
                    }
                    outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                        outputStall = 0
                    }
                    else -> {
                        outputStall = 0
                    }
                }
            } while (!sawOutputEOS)

            // Each bucket is the average of the peaks it received; unfilled buckets are 0.
            FloatArray(barCount) { i ->
                if (bucketAmpCount[i] > 0) (bucketAmpSum[i] / bucketAmpCount[i]).coerceIn(0f, 1f) else 0f
            }.also { amps ->
                Timber.tag(TAG).d("extract(codec) file=${file.name} bytes=${file.length()} ${ampsStats("linearFs", amps)}")
            }
        } finally {
            // Each release step has its own runCatching, so a failing stop does not skip the
            // release calls.
            runCatching { codec.stop() }
            runCatching { codec.release() }
            runCatching { extractor.release() }
        }
    }

    /**
     * Scales values so the maximum becomes 1; negative values clamp to 0, and an input whose peak
     * is within the silence threshold yields all zeros.
     */
    private fun normalizeByPeak(arr: FloatArray): FloatArray {
        if (arr.isEmpty()) return arr
        val peak = arr.maxOrNull()?.coerceAtLeast(0f) ?: 0f
        if (peak <= MIN_SIGNAL_EPS) return FloatArray(arr.size) { 0f }
        return FloatArray(arr.size) { i -> (arr[i] / peak).coerceIn(0f, 1f) }
    }

    /**
     * Adds one value per inspected frame of a decoded buffer into the bucket that matches its
     * timestamp. It reads float PCM directly and treats every other encoding as 16-bit.
     */
    private fun accumulateBuckets(
        buffer: ByteBuffer,
        presentationTimeUs: Long,
        durationUs: Long,
        sampleRate: Int,
        channelCount: Int,
        pcmEncoding: Int,
        bucketAmpSum: FloatArray,
        bucketAmpCount: IntArray
    ) {
        if (sampleRate <= 0 || channelCount <= 0) return
        val barCount = bucketAmpSum.size
        // Example: 60 bars over 5,000,000 µs puts a frame at 2.5 s into bucket 30.
        val barsPerUs = barCount.toDouble() / durationUs
        val totalFrames = durationUs * sampleRate / 1_000_000L
        // The stride keeps the whole file near 60,000 inspected frames: 5 s at 48 kHz is 240,000
        // frames, giving a stride of 4.
        val maxInspectFrames = (totalFrames.coerceAtLeast(1L) / MAX_TOTAL_INSPECTED_FRAMES).coerceAtLeast(1L)
        val stride = maxInspectFrames.toInt()

        when (pcmEncoding) {
            AudioFormat.ENCODING_PCM_FLOAT -> {
                val totalBytes = buffer.limit() - buffer.position()
                val frames = totalBytes / 4 / channelCount
                if (frames <= 0) return
                // A per-buffer stride of frames / 2048 also limits work inside very large buffers;
                // the larger of the two strides is used.
                val startStride = kotlin.math.max(stride, kotlin.math.max(1, frames / 2_048))
                var frameIndex = 0
                while (frameIndex < frames) {
                    // Frame time is derived from the sample rate, offset by the buffer's
                    // presentation time.
                    val timeUs = presentationTimeUs + (frameIndex * 1_000_000L / sampleRate)
                    var barIndex = (timeUs * barsPerUs).toInt()
                    if (barIndex < 0) barIndex = 0
                    // Frames timed past the metadata duration pile into the last bucket instead of
                    // being dropped.
                    if (barIndex >= barCount) barIndex = barCount - 1
                    // Absolute reads from the current position leave the buffer's position
                    // unchanged.
                    val base = buffer.position() + frameIndex * channelCount * 4
                    var bucketPeak = 0f
                    for (ch in 0 until channelCount) {
                        val v = kotlin.math.abs(buffer.getFloat(base + ch * 4))
                        if (v > bucketPeak) bucketPeak = v
                    }
                    // Float peaks above 1.0 are clipped so one hot sample cannot push a bucket
                    // past full scale.
                    val s = bucketPeak.coerceIn(0f, 1f)
                    bucketAmpSum[barIndex] += s
                    bucketAmpCount[barIndex] += 1
                    frameIndex += startStride
                }
            }
            else -> {
                val bytesPerSample = 2
                val frameSize = channelCount * bytesPerSample
                val totalBytes = buffer.limit() - buffer.position()
                val frames = totalBytes / frameSize
                if (frames <= 0) return
                val startStride = kotlin.math.max(stride, kotlin.math.max(1, frames / 2_048))
                var frameIndex = 0
                while (frameIndex < frames) {
                    val timeUs = presentationTimeUs + (frameIndex * 1_000_000L / sampleRate)
                    var barIndex = (timeUs * barsPerUs).toInt()
                    if (barIndex < 0) barIndex = 0
                    if (barIndex >= barCount) barIndex = barCount - 1
                    val base = buffer.position() + frameIndex * frameSize
                    var bucketPeak = 0
                    for (ch in 0 until channelCount) {
                        val s = kotlin.math.abs(buffer.getShort(base + ch * 2).toInt())
                        if (s > bucketPeak) bucketPeak = s
                    }
                    // 16-bit peaks are divided by 32768, so a peak of 16384 contributes 0.5.
                    val normalized = (bucketPeak / 32768f).coerceIn(0f, 1f)
                    bucketAmpSum[barIndex] += normalized
                    bucketAmpCount[barIndex] += 1
                    frameIndex += startStride
                }
            }
        }
    }

    /**
     * 先按峰值线性归一，再转为 dB 经 [normFromDbForPlayback] 整形，
     * 最后做上升 0.55 / 下降 0.40 系数的指数平滑。
     */
    private fun mapLinearFsToRecordingStyleAmps(linearFs: FloatArray): FloatArray {
        // Converts linear levels to dB after peak normalization, shapes them with
        // normFromDbForPlayback and smooths the result. Rises follow at rate 0.55 and falls at
        // 0.40, so bars climb faster than they decay.
        if (linearFs.isEmpty()) return linearFs
        val max = linearFs.maxOrNull()?.coerceAtLeast(0f) ?: 0f
        if (max <= MIN_SIGNAL_EPS) return FloatArray(linearFs.size) { 0f }
        val linear = FloatArray(linearFs.size) { i ->
            (linearFs[i] / max).coerceIn(0f, 1f)
        }
        val out = FloatArray(linear.size)
        var emaDb = 0f
        for (i in linear.indices) {
            val a = linear[i].coerceIn(0f, 1f)
            // A zero level maps to -120 dB, which the shaping clamps to -45 and turns into 0.
            val db = if (a <= 0f) -120f else (20.0 * log10(a.toDouble())).toFloat()
            val shaped = normFromDbForPlayback(db)
            val attack = if (shaped > emaDb) 0.55f else 0.40f
            // Smoothing starts from 0: two shaped values of 0.8 give 0.44, then 0.44 + 0.36 × 0.55
            // = 0.638.
            emaDb = (emaDb + (shaped - emaDb) * attack).coerceIn(0f, 1f)
            out[i] = emaDb
        }
        return out
    }

    /**
     * 把 dB（夹在 -45~0）映射到 0~1 的比例：`1 - (1 - x)²`，其中 x 为 dB 在该区间内的线性位置。
     */
    private fun normFromDbForPlayback(db: Float): Float {
        // Example: -22.5 dB gives t = 0.5 and a result of 0.75; -6 dB gives about 0.982, and -45
        // dB or lower gives 0.
        val t = 1f - (db.coerceIn(-45f, 0f) + 45f) / 45f
        return (1f - t * t).coerceIn(0f, 1f)
    }

    private fun leFloat32(buf: ByteArray, offset: Int): Float {
        // Assembles the four bytes in little-endian order into the float's bit pattern.
        val bits = (buf[offset].toInt() and 0xff) or
            ((buf[offset + 1].toInt() and 0xff) shl 8) or
            ((buf[offset + 2].toInt() and 0xff) shl 16) or
            ((buf[offset + 3].toInt() and 0xff) shl 24)
        return Float.fromBits(bits)
    }

    /**
     * Returns the duration in microseconds, or null when neither source gives a positive value.
     */
    private fun resolveDurationUs(file: File): Long? {
        val mmr = MediaMetadataRetriever()
        val duration = runCatching {
            try {
                mmr.setDataSource(file.absolutePath)
                // Metadata reports milliseconds, so the value is multiplied by 1000; non-numeric
                // or non-positive values fall through to the extractor.
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
                    ?.times(1_000)
                    ?.takeIf { it > 0L }
            } finally {
                // The retriever is released even when reading fails, and a failing release is
                // ignored.
                runCatching { mmr.release() }
            }
        }.getOrNull()
        if (duration != null) return duration

        return runCatching {
            val extractor = openExtractor(file)
            try {
                (0 until extractor.trackCount).firstNotNullOfOrNull { index ->
                    val format = extractor.getTrackFormat(index)
                    val mime = format.getString(MediaFormat.KEY_MIME)
                    // Uses the duration of the first audio track that declares one.
                    val hasDur = mime?.startsWith("audio/") == true && format.containsKey(MediaFormat.KEY_DURATION)
                    if (hasDur) format.getLong(MediaFormat.KEY_DURATION).takeIf { it > 0L } else null
                }
            } finally {
                runCatching { extractor.release() }
            }
        }.getOrNull()
    }

    /**
     * True when any value exceeds 1e-5; an empty array has no signal.
     */
    private fun hasSignal(arr: FloatArray): Boolean = arr.any { it > MIN_SIGNAL_EPS }

    /** 日志用：数组的 size / min / max / mean / 非零数统计。 */
    private fun ampsStats(label: String, arr: FloatArray): String {
        if (arr.isEmpty()) return "$label:size=0"
        var min = Float.POSITIVE_INFINITY
        var max = Float.NEGATIVE_INFINITY
        var nonZeroCount = 0
        var sum = 0.0
        for (v in arr) {
            if (v < min) min = v
            if (v > max) max = v
            // Values at or below 0.001 are not counted as non-zero, even though they add to the
            // mean.
            if (v > 0.001f) nonZeroCount++
            sum += v.toDouble()
        }
        val mean = (sum / arr.size.toDouble()).toFloat()
        return "$label:size=${arr.size} min=$min max=$max mean=$mean nonZero=$nonZeroCount"
    }

}
