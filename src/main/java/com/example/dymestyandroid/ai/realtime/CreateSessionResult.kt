/*
 * Builds and sends the realtime voice session-create request and returns its handled response as a
 * Result. The caller supplies locale, resources, skills, timezone and policy, while the platform,
 * the conversation mode and schema version 1 are fixed here. The location context id comes from
 * AssistantLocationContextStore using the manager's context.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.api.RealtimeVoiceSessionCreateReq
import com.example.dymestyandroid.api.RealtimeVoiceSessionCreateResp
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.assistant.location.AssistantLocationContextStore

internal suspend fun RealtimeVoiceSessionManager.createSessionResult(
    activeClientSessionId: String,
    locale: String,
    languageType: String?,
    selectedResources: List<RealtimeVoiceSelectedResource>,
    skillIds: List<String>,
    timezone: String?,
    aiChatSessionId: String?,
    policyVersion: Int,
): Result<ApiResponse<RealtimeVoiceSessionCreateResp>> =
    runCatching {
        // runCatching catches every Throwable, including CancellationException, so both a network
        // failure and a cancelled coroutine come back as a failed Result rather than being thrown.
        ApiProvider.service.realtimeVoiceSessionCreate(
            RealtimeVoiceSessionCreateReq(
                clientSessionId = activeClientSessionId,
                platform = "android",
                locale = locale,
                languageType = languageType,
                scene = "assistant",
                selectedResources = selectedResources,
                skillIds = skillIds,
                timezone = timezone,
                aiChatSessionId = aiChatSessionId,
                audioPolicyVersion = policyVersion,
                clientLocationVersion = 1,
                locationContextId = AssistantLocationContextStore.locationContextId(context),
            ),
        ).handle()
    }
