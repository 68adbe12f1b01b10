/*
 * Applies one-shot effects from the record detail view model to screen state, acting as the
 * collector handed to a flow's collect so effects run one at a time in emission order. Each effect
 * either updates shared Compose or VmField state, shows a toast, navigates, or calls back into the
 * view model. A search hit can do two things at once: switch the visible tab, and seek by writing
 * one position into the displayed progress, the pending first-play seek and the live player.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.viewmodel.RecordDetailEffect
import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel
import com.example.dymestyandroid.utils.ToastUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class RecordDetailEffectCollector(
    private val context: Context,
    private val navController: NavHostController,
    private val durationMs: MutableState<Int>,
    private val viewModel: RecordDetailViewModel,
    private val showWeakNetworkAlert: MutableState<Boolean>,
    /** 用户手动点过 Tab 后不再接受搜索命中的自动标签切换。 */userPinnedTab: VmField<Boolean>,
    private val tabIndex: VmField<TabIndex>,
    private val positionMs: MutableState<Int>,
    private val pendingSeekMsOnFirstPlay: MutableState<Int?>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val launchedEffectScope: CoroutineScope,
    private val didApplyInitialSeekToWaveformUi: MutableState<Boolean>
) : FlowCollector<RecordDetailEffect> {
    private val userPinnedTab: VmField<Boolean> = userPinnedTab

    override suspend fun emit(value: RecordDetailEffect) {
        when (value) {
            is RecordDetailEffect.DurationLoaded -> {
                durationMs.value = value.durationMs
            }
            is RecordDetailEffect.ShowToast -> {
                ToastUtils.showShort(context, value.messageRes)
            }
            is RecordDetailEffect.ShowToastText -> {
                ToastUtils.showShort(context, value.message)
            }
            is RecordDetailEffect.ShowCenterToast -> {
                ToastUtils.showCenterShort(context, value.messageRes)
            }
            is RecordDetailEffect.NavigateToMembership -> {
                // A null tier navigates to the plain route; a tier of 2 gives "membership?tier=2".
                val route = value.tier?.let { "membership?tier=$it" } ?: "membership"
                navController.navigate(route)
            }
            is RecordDetailEffect.SetContentTabIfAllowed -> {
                viewModel.setContentTabIfAllowed(value.source)
            }
            is RecordDetailEffect.SearchHitApply -> {
                value.selectTab?.let { target ->
                    val isTabPinned by userPinnedTab
                    var currentTab by tabIndex
                    // A pinned tab blocks every automatic switch, but the seek below still runs.
                    if (!isTabPinned) {
                        when (target) {
                            TabIndex.Content -> {
                                // Content is written only when it differs from the current tab,
                                // while AISummary is assigned every time.
                                if (currentTab != TabIndex.Content) {
                                    currentTab = TabIndex.Content
                                }
                            }
                            TabIndex.AISummary -> {
                                currentTab = TabIndex.AISummary
                            }
                        }
                    }
                }
                // The same millisecond value goes to the shown position and to the pending
                // first-play seek, so it is kept even when no player exists yet.
                value.seekMs?.let { ms ->
                    positionMs.value = ms
                    pendingSeekMsOnFirstPlay.value = ms
                    mediaPlayer.value
                        ?.let { player ->
                            runCatching {
                                val dur = player.duration
                                // The player is sought only once it reports a positive duration,
                                // with the target clamped: ms 90000 with duration 60000 seeks to
                                // 60000. Any exception thrown by the player is swallowed by
                                // runCatching.
                                if (dur > 0) player.seekTo(ms.coerceIn(0, dur))
                            }
                        }
                    // Set whether or not the player seek happened.
                    didApplyInitialSeekToWaveformUi.value = true
                }
            }
            is RecordDetailEffect.ShowWeakNetworkAlert -> {
                showWeakNetworkAlert.value = true
            }
        }
    }
}
