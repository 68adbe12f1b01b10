/*
 * Turns little-endian PCM16 byte chunks into louder PCM16 bytes and hands each result to
 * onProcessedAudio. processAudioBuffer queues each chunk on a single-worker coroutine scope. There
 * it decodes the bytes to shorts and applies gain. It resamples as well only when the
 * constructor's sampleRate differs from the target. It then re-encodes the samples and passes them
 * to pushProcessedAudio. A failing chunk is logged and dropped.
 */
package com.example.dymestyandroid.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import timber.log.Timber
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

/**
 * WebRTC 音频处理器
 *
 * 功能：
 * 1. 处理来自 WebSocket 的 PCM16 音频，并通过回调交出处理结果
 * 2. 音频增益控制
 * 3. 采样率转换
 */
class WebRTCAudioProcessor(
    private val audioSource: AudioSource,
    private val webrtcAudioTrack: AudioTrack,
    private val sampleRate: Double,
    private val onProcessedAudio: (ByteArray) -> Unit
) {

    /**
     * SupervisorJob keeps one failed chunk from cancelling the scope. Each call is its own
     * coroutine on a one-at-a-time view of the IO pool, so chunks are handled in order.
     */
    private val processingScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

    // 增益控制 (3.0 = 300% 音量)
    internal val audioGain: Float = 3.0f

    /**
     * 处理从 WebSocket 接收到的 PCM16 音频
     * @param audioData PCM16 音频数据 (字节数组，小端序)
     * @param targetSampleRate 目标采样率
     */
    fun processAudioBuffer(audioData: ByteArray, targetSampleRate: Double) {
        processingScope.launch {
            try {
                // 1. 将字节数组转换为 Int16 样本
                val sampleBuffer = ByteBuffer.wrap(audioData)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer()

                // An odd trailing byte is ignored: a 5-byte chunk gives 2 samples. An empty chunk
                // still reaches the callback as an empty array.
                val samples = ShortArray(sampleBuffer.remaining())
                sampleBuffer.get(samples)

                // 2. 应用增益并可能重采样
                val processedSamples = if (sampleRate != targetSampleRate) {
                    resampleAudioWithGain(samples, sampleRate, targetSampleRate)
                } else {
                    applyGain(samples)
                }

                // 3. 将处理后的音频转换为字节数组
                val processedBytes = ByteArray(processedSamples.size * 2)
                val outputBuffer = ByteBuffer.wrap(processedBytes)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer()
                // Writes through the view into processedBytes, which is what gets passed on.
                outputBuffer.put(processedSamples)

                // 4. 回调处理后的音频
                pushProcessedAudio(processedBytes)

            } catch (e: Exception) {
                // Nothing reaches the callback for a chunk that throws.
                Timber.tag("WebRTCAudioProcessor").e(e, "%s", "❌ 处理音频失败")
            }
        }
    }

    /**
     * 播放参考信号接口，当前不做任何处理
     */
    fun providePlaybackReference(audioData: ByteArray, sampleRate: Double) {
    }

    // ========== 私有工具方法 ==========

    /**
     * 应用音频增益
     */
    private fun applyGain(samples: ShortArray): ShortArray {
        val gainedSamples = ShortArray(samples.size)
        for (i in samples.indices) {
            // Example: 12000 * 3 = 36000 clamps to 32767, and -60000 clamps to -32767, never
            // -32768.
            val gainedValue = samples[i] * audioGain
            // 限制在 ±32767 范围内，防止削波失真
            val clamped = min(Short.MAX_VALUE.toFloat(), max(-Short.MAX_VALUE.toFloat(), gainedValue))
            // toInt truncates toward zero, so 100.7 becomes 100.
            gainedSamples[i] = clamped.toInt().toShort()
        }
        return gainedSamples
    }

    /**
     * 音频重采样（线性插值）
     */
    private fun resampleAudioWithGain(
        sourceSamples: ShortArray,
        sourceRate: Double,
        targetRate: Double
    ): ShortArray {
        val ratio = targetRate / sourceRate
        // Truncates, e.g. 3 samples at ratio 0.5 give 1.
        val targetLength = (sourceSamples.size * ratio).toInt()
        val targetSamples = ShortArray(targetLength)

        // 音量压缩补偿：如果目标音频比初始音频小，增加增益
        val compressionCompensation = if (ratio < 1.0) 1.0 / ratio else 1.0
        // Downsampling boosts gain by 1/ratio: ratio 0.5 gives 2 * 3.0 = 6.0, while upsampling
        // keeps 3.0.
        val totalGain = (compressionCompensation * audioGain).toFloat()

        for (i in targetSamples.indices) {
            // Maps output index to fractional source position: ratio 2 and i = 3 give 1.5, so
            // index 1 and fraction 0.5.
            val sourceIndex = i / ratio
            val sourceIndexInt = sourceIndex.toInt()
            // 末尾处下一个样本取最后一个样本
            val nextIndex = min(sourceIndexInt + 1, sourceSamples.size - 1)
            val sourceIndexFrac = (sourceIndex - sourceIndexInt).toFloat()

            // 线性插值
            val sample1 = sourceSamples[sourceIndexInt].toFloat()
            val sample2 = sourceSamples[nextIndex].toFloat()
            // Source samples 100 and 200 at fraction 0.5 give 150.
            val interpolated = sample1 * (1.0f - sourceIndexFrac) + sample2 * sourceIndexFrac

            // 应用总增益
            val gainedValue = interpolated * totalGain

            // 限制范围
            val clamped = min(Short.MAX_VALUE.toFloat(), max(-Short.MAX_VALUE.toFloat(), gainedValue))
            targetSamples[i] = clamped.toInt().toShort()
        }

        return targetSamples
    }

    /**
     * 获取当前增益值
     */
    fun getGain(): Float = audioGain

    /**
     * 回调处理后的音频
     */
    private fun pushProcessedAudio(audioData: ByteArray) {
        // Runs on the processing scope's IO worker, not on the thread that called
        // processAudioBuffer.
        onProcessedAudio(audioData)
    }
}
