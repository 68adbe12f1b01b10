/*
 * A process-wide hot stream: producers call emitBridgeEvent, and any current collector of
 * bridgeEvents receives each event.
 */
package com.example.dymestyandroid.bridge

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * ブリッジアプリからの収録イベントを受け渡しするシングルトンバス。
 */
object RecordingEventBus {

    /**
     * There is no replay, so events emitted with no active collector are lost.
     */
    private val _bridgeEvents = MutableSharedFlow<BridgeRecordingEvent>(extraBufferCapacity = 8)
    val bridgeEvents: SharedFlow<BridgeRecordingEvent> = _bridgeEvents

    suspend fun emitBridgeEvent(event: BridgeRecordingEvent) {
        _bridgeEvents.emit(event)
    }
}
