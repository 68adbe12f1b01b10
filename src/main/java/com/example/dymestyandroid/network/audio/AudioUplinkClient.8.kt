package com.example.dymestyandroid.network.audio

import com.example.dymestyandroid.network.audio.session.ResumableAudioBuffer
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import okhttp3.WebSocket
import okio.ByteString

class AudioUplinkClient(
    private val scope: CoroutineScope,
    private val options: Options,
) {
    private val wsRef = AtomicReference<WebSocket>()
    private val detached = AtomicBoolean(false)

    private var codecEpoch = 0
    @Volatile private var sequence: Long = 0L
    @Volatile private var inputThroughSample: Long = 0L

    private val unackedFrames = ArrayDeque<ResumableAudioBuffer.EncodedFrame>()

    private var pendingControl: PendingControl? = null

    private var codec: AudioUplinkCodec = AudioUplinkCodec.PCM
    private var opusEncoder: OpusEncoderAdapter? = null
    private var opusFedSamples: Long = 0L
    private var segmentRealInput: Long = 0L
    private var shortTailSeen: Boolean = false

    private suspend fun emitPcmOrOpusFrame(frame: ShortArray, realSampleCount: Int) {
        require(frame.size == FRAME_SAMPLES)
        // Once an Opus frame has carried padding, later frames must carry no real samples, since
        // padded silence is already in the stream.
        check(!shortTailSeen || codec != AudioUplinkCodec.OPUS || realSampleCount <= 0) {
            "audio_input_after_padding"
        }
        // Capture the running sample count before this frame; the packet reports input up to its
        // start, and the total only advances after packing.
        val segmentInputBefore = inputThroughSample
        val pcm = when (codec) {
            AudioUplinkCodec.PCM -> shortsToLeBytes(frame, realSampleCount)
            AudioUplinkCodec.OPUS -> {
                val encoder = opusEncoder ?: error("Opus encoder missing")
                val payload = encoder.encode(frame)
                // The encoder always gets a full 320-sample frame; real samples are counted
                // separately for the pre-skip math.
                opusFedSamples += FRAME_SAMPLES.toLong()
                segmentRealInput += realSampleCount.toLong()
                if (realSampleCount < FRAME_SAMPLES) shortTailSeen = true
                payload
            }
        }
        val frameSeq = sequence
        val packet = AudioUplinkFrameCodec.pack(
            codec = codec,
            streamIndex = options.streamIndex,
            frameEpoch = codecEpoch,
            sequence = frameSeq,
            inputThroughSample = segmentInputBefore,
            realSampleCount = realSampleCount,
            payload = pcm,
        )
        if (options.trackUnackedFrames) {
            synchronized(unackedFrames) {
                unackedFrames.addLast(
                    ResumableAudioBuffer.EncodedFrame(
                        sequenceNumber = frameSeq,
                        packet = packet,
                        realSampleCount = realSampleCount,
                    ),
                )
                // The frame is queued before the size check, so the window holds 501 frames when
                // this throws.
                if (unackedFrames.size > MAX_UNACKED_FRAMES) {
                    throw IllegalStateException("audio_unacked_window_exceeded")
                }
            }
        }
        // Sequence and sample count advance even when detached, so tracked frames keep consecutive
        // numbers.
        sequence += 1
        inputThroughSample = segmentInputBefore + realSampleCount
        if (detached.get()) return
        if (!sendBinary(packet)) {
            options.onSendRejected?.invoke("unexpected")
            throw IllegalStateException("send rejected gen=${options.connectionGeneration}")
        }
        options.onFrameEnqueued?.invoke(packet.size)
    }

    private suspend fun emitOpusPadding() {
        val encoder = opusEncoder ?: return
        // Samples still owed to cover the encoder's pre-skip. Example: 1000 real samples, pre-skip
        // 312, 960 fed gives 352, so two silent frames are sent (352, then 32 left).
        var tailNeed = (segmentRealInput + encoder.preSkipSamples - opusFedSamples)
            .coerceAtLeast(0L)
        var paddedFrames = 0
        // 以静音帧补足编码器预跳样本，最多补 7 帧
        while (tailNeed > 0L && paddedFrames < 7) {
            // Padding waits for window room instead of failing as real frames do once the window
            // passes 500.
            if (options.trackUnackedFrames) {
                awaitUnackedCapacity()
            }
            val payload = encoder.encode(ShortArray(FRAME_SAMPLES))
            val frameSeq = sequence
            val packet = AudioUplinkFrameCodec.pack(
                codec = AudioUplinkCodec.OPUS,
                streamIndex = options.streamIndex,
                frameEpoch = codecEpoch,
                sequence = frameSeq,
                inputThroughSample = inputThroughSample,
                realSampleCount = 0,
                payload = payload,
            )
            if (options.trackUnackedFrames) {
                synchronized(unackedFrames) {
                    unackedFrames.addLast(
                        ResumableAudioBuffer.EncodedFrame(
                            sequenceNumber = frameSeq,
                            packet = packet,
                            realSampleCount = 0,
                        ),
                    )
                }
            }
            sequence += 1
            opusFedSamples += FRAME_SAMPLES.toLong()
            // Padding counts as a short tail, so later real input in this segment is rejected.
            shortTailSeen = true
            if (!detached.get()) {
                if (!sendBinary(packet)) {
                    options.onSendRejected?.invoke("unexpected")
                    throw IllegalStateException("padding send rejected")
                }
                options.onFrameEnqueued?.invoke(packet.size)
            }
            tailNeed -= FRAME_SAMPLES
            paddedFrames++
        }
    }

    private suspend fun awaitUnackedCapacity() {
        withTimeout(options.controlTimeoutMs) {
            // Re-sends a window ack every 20 ms until the window drops below 500; the whole wait
            // is bounded by controlTimeoutMs.
            while (unackedFrameCount() >= MAX_UNACKED_FRAMES) {
                if (detached.get()) throw IllegalStateException("audio_window_detached")
                if (!sendText(AudioUplinkMessages.buildAck(nextMessageId("window-ack"), options.businessAction, options.streamIndex))) {
                    throw IllegalStateException("window_ack_send_rejected")
                }
                delay(20L)
            }
        }
    }

    private suspend fun awaitControl(
        messageId: String,
        expectedEvent: String,
        timeoutMs: Long = options.controlTimeoutMs,
        sendMessage: () -> Unit,
    ): AudioUplinkMessages.AudioStatus {
        val deferred = CompletableDeferred<Any>()
        // Register the pending entry before sending so a fast reply can find it.
        pendingControl = PendingControl(messageId, expectedEvent, deferred)
        sendMessage()
        return try {
            withTimeout(timeoutMs) {
                val value = deferred.await()
                when (value) {
                    is AudioUplinkMessages.AudioStatus -> value
                    is Throwable -> throw value
                    else -> error("unexpected control result")
                }
            }
        } catch (e: Exception) {
            // Clear only our own entry; a newer request may have replaced it.
            if (pendingControl?.messageId == messageId) pendingControl = null
            throw e
        }
    }

    private fun sendText(json: String): Boolean {
        if (detached.get()) return false
        val accepted = wsRef.get().send(json)
        if (!accepted) options.onSendRejected?.invoke("control")
        return accepted
    }

    private fun sendBinary(packet: ByteString): Boolean {
        if (detached.get()) return false
        return wsRef.get().send(packet)
    }

    private fun nextMessageId(prefix: String): String {
        val seq = messageSeq.incrementAndGet()
        return "$prefix-${options.streamIndex}-$seq-${options.now()}"
    }

    private fun shortsToLeBytes(samples: ShortArray, count: Int): ByteArray {
        // 16-bit little-endian, first count samples only: -2 becomes FE FF, and 320 samples give
        // 640 bytes.
        val out = ByteArray(count * 2)
        var bi = 0
        for (i in 0 until count) {
            val v = samples[i].toInt()
            out[bi++] = (v and 0xff).toByte()
            out[bi++] = ((v shr 8) and 0xff).toByte()
        }
        return out
    }

    companion object {
        private const val FRAME_SAMPLES = 320
        private const val MAX_UNACKED_FRAMES = 500

        /**
         * Shared by all instances, so ids stay distinct across clients in the process.
         */
        private val messageSeq = AtomicLong(0)

        /** 判断错误码是否表示可恢复的音频序号缺口。 */
        fun isRecoverableAudioGap(errorCode: String?): Boolean {
            val code = errorCode.orEmpty()
            // Null maps to empty and returns false; any code ending in _sequence_gap also matches.
            return code == "audio_sequence_gap" || code == "sequence_gap" || code.endsWith("_sequence_gap")
        }

        /**
         * 计算泵到下一拍需等待的毫秒数：未到点返回剩余时间；落后不足 resetAfterTicks 拍返回 0 立即补发；
         * 落后达到或超过该拍数返回 -1。
         */
        internal fun computePumpSleepMs(
            nextTickMs: Long,
            nowMs: Long,
            intervalMs: Long = 20L,
            resetAfterTicks: Long = 5,
        ): Long {
            // With 20 ms and 5 ticks the limit is -100: next 1000, now 990 gives 10; now 1050
            // gives 0; now 1100 gives -1.
            val lag = nextTickMs - nowMs
            return if (lag > 0) lag
            else if (lag <= -intervalMs * resetAfterTicks) -1L  // 落后过多，需重置节拍
            else 0L  // 略有落后，立即补发
        }
    }
}
