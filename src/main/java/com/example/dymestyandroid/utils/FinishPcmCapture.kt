/*
 * Commits a finished capture session to the assistant TTS PCM cache, using the given context.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import com.example.dymestyandroid.storage.AssistantTtsPcmCache

private suspend fun finishPcmCapture(
    ctx: Context,
    session: AssistantTtsPcmCache.CaptureSession,
) {
    AssistantTtsPcmCache.commit(ctx, session)
}
