/*
 * Binds the shared mute state to the mute button. Each tap flips the state first and, only on the
 * way to muted, stops the TTS controller and the auto player. Both directions log the transition
 * together with the controller's epoch. Unmuting starts no playback by itself.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.DualTtsPlaybackController
import com.example.dymestyandroid.ui.components.common.TranslationPlaybackMuteButton
import com.example.dymestyandroid.utils.AutoTtsPlayer
import timber.log.Timber

/**
 * 顶栏操作：翻译播放静音切换（播报按钮）。静音时重置播放控制器并清空自动播报队列。
 */
@Composable
internal fun RowScope.DualScreenPlaybackMuteAction(
    ttsController: DualTtsPlaybackController<AutoTtsPcmClient.PcmStream>,
    autoTtsPlayer: AutoTtsPlayer,
    isPlaybackMuted: MutableState<Boolean>
) {
    TranslationPlaybackMuteButton(
        isMuted = isPlaybackMuted.value,
        onToggle = remember(ttsController, autoTtsPlayer) {
            {
                val nextMuted = !isPlaybackMuted.value
                isPlaybackMuted.value = nextMuted
                if (nextMuted) {
                    ttsController.reset()
                    autoTtsPlayer.stopAndClear()
                    // The epoch is read after reset() returns, so the log shows whatever value
                    // reset left behind.
                    Timber.tag("DualScreen").i(
                        "[playback_mute] ${!nextMuted}→$nextMuted action=reset epoch=${ttsController.epoch}"
                    )
                } else {
                    Timber.tag("DualScreen").i(
                        "[playback_mute] ${!nextMuted}→$nextMuted action=unmute epoch=${ttsController.epoch}"
                    )
                }
            }
        }
    )
}
