/*
 * Supplies a fresh all-null codec array sized to the stored flow array.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.network.audio.AudioUplinkCodec

import kotlinx.coroutines.flow.Flow

// —— 工厂函数：创建 codec 数组 —— //
class CombineCodecArrayFactory(
    private val flowArray: Array<Flow<*>>
) : () -> Array<AudioUplinkCodec?> {
    override fun invoke(): Array<AudioUplinkCodec?> {
        // Zero flows yield an empty array.
        return arrayOfNulls<AudioUplinkCodec?>(flowArray.size)
    }
}
