/*
 * Forwards location-stream events to the view model for one assistant message, and is tied to the
 * generation it was created for. Location snapshots and text deltas are routed by assistantKey,
 * and other event types are dropped.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.AiChatStreamEvent

private class LocationFlowCollector(
        private val flowGen: Long,
        private val viewModel: AiChatViewModel,
        private val assistantKey: String
    ) : kotlinx.coroutines.flow.FlowCollector<AiChatStreamEvent> {

        override suspend fun emit(value: AiChatStreamEvent) {
            // 忽略过期的位置流事件
            if (flowGen != viewModel.locationFlowGeneration) {
                // Once the view model's generation moves past flowGen, every later event to this
                // collector is dropped.
                return
            }
            when (value) {
                is AiChatStreamEvent.LocationSnapshot -> {
                    viewModel.handleAiChatLocationSnapshot(
                        ev = value,
                        assistantKey = assistantKey
                    )
                }

                is AiChatStreamEvent.TextDelta -> {
                    viewModel.appendStreamingTextDelta(
                        assistantKey = assistantKey,
                        text = value.text
                    )
                }

                else -> Unit
            }
        }
    }
