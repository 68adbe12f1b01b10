/*
 * Bundles the mutable state of one hold; visibleSnap packs it, with the sampler's current
 * waveform, into a VoiceHoldVisual marked visible.
 */
package com.example.dymestyandroid.ui.components.common

/**
 * 按住期间的合并状态：取消区、实时转写文本与波形采样。
 */
internal class HoldMerge {
    /**
     * maxHoldAutoFinish reads this to choose local cancel over awaiting the final transcript.
     */
    var cancelZone = false
    var partialText: String = ""
    val sampler = VoiceHoldWaveSampler()

    /** @param sttLoading 为 true 时展示识别中状态 */
    fun visibleSnap(sttLoading: Boolean = false) = VoiceHoldVisual(
        visible = true,
        cancelZone = cancelZone,
        waveEnv = sampler.snapshot(),
        sttLoading = sttLoading,
        partialText = partialText
    )
}
