/*
 * Builds the pickable recording list for one folder. It reads the locally uploaded recordings,
 * fetches the user's cloud files to map operation ids to cloud ids, and keeps only the locals
 * whose id resolves. The result, plus titles and durations, goes into AssistantVoiceResourceCache.
 * The shared cloudIdByOperationId map is filled before lookup, so ids from earlier calls still
 * resolve when the request fails.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.listDisplayName
import com.example.dymestyandroid.storage.UserPrefs

private suspend fun syncRecordingFilesCloudIds(
    context: Context,
    groupCode: String?,
    folderName: String,
): List<VoiceResourcePickItem> {
    val appContext = context.applicationContext
    // Without a saved user nothing is cached and an empty list is returned.
    val user = UserPrefs.loadUser(appContext) ?: return emptyList()
    val uid = user.id.toInt()
    // A blank or null group code becomes "Default" only for a folder named Default, ignoring case;
    // for any other folder null is sent.
    val code = groupCode?.takeIf { it.isNotBlank() }
        ?: if (folderName.equals("Default", true)) "Default" else null
    val locals = AssistantVoiceResourceCache.loadUploadedLocals(
        appContext = appContext,
        userId = uid,
        folderGroup = folderName,
    )
    // An empty folder still writes its cache entry, and the network call is skipped.
    if (locals.isEmpty()) {
        val empty = emptyList<VoiceResourcePickItem>()
        AssistantVoiceResourceCache.recordingFilesByFolderKey[AssistantVoiceResourceCache.recordingFolderCacheKey(folderName)] = empty
        return empty
    }
    val cloudByOp = runCatching {
        val cloudFiles = handle(ApiProvider.service.files(uid, code)).data ?: emptyList()
        cloudFiles.mapNotNull { file ->
            val op = file.operationId?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            op to file.id
        }.toMap()
    }.getOrElse { e ->
        VoiceRtcDiag.e("VoiceRtc", "load recording cloud ids failed folder=$folderName: ${e.message}", e)
        // A failed request gives an empty map rather than aborting the sync.
        emptyMap()
    }

    AssistantVoiceResourceCache.cloudIdByOperationId.putAll(cloudByOp)

    val resolved = locals.mapNotNull { local ->
        val op = local.operationId?.trim().orEmpty()
        val cloudId = cloudByOp[op] ?: AssistantVoiceResourceCache.cloudIdByOperationId[op] ?: return@mapNotNull null
        VoiceResourcePickItem(
            type = "recording",
            id = cloudId,
            title = listDisplayName(local).ifBlank { "recording#$cloudId" },
            operationId = op,
            durationMs = local.durationMs?.takeIf { it > 0L },
            entity = local,
        )
    }

    AssistantVoiceResourceCache.recordingFilesByFolderKey[AssistantVoiceResourceCache.recordingFolderCacheKey(folderName)] = resolved
    AssistantVoiceResourceCache.rememberTitles(resolved)
    AssistantVoiceResourceCache.rememberDurations(resolved)
    return resolved
}
