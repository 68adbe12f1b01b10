/*
 * Only matches the assistant cache to the current user, without loading any data.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context

/** 确保缓存与当前登录用户一致。 */
suspend fun preloadAssistantCache(appContext: Context) {
    AssistantVoiceResourceCache.ensureCacheMatchesUser(appContext)
}
