package com.example.dymestyandroid.ui.components.common

import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimeTranscribeSession

// 结束会话并等待最终转写结果
internal suspend fun awaitFinalResult(session: RealtimeTranscribeSession): Result<String> =
    session.endAwaitFinal()
