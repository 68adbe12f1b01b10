/*
 * Clears the client side of a session at logout, in a fixed order. It first stops or aborts bridge
 * recording. Next it unbinds Gmail and Outlook, purges their imported schedules in the cloud and
 * clears the unbind purge blocklist. Only then does it drop the token, user prefs, voice cache and
 * location context. Steps inside runCatching log a failure and move on, while the token, prefs and
 * voice cache calls are not wrapped, so an exception there leaves the method.
 */
package com.example.dymestyandroid.auth

import android.content.Context
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.assistant.location.AssistantLocationContextStore
import com.example.dymestyandroid.calendar.ImportedScheduleSource
import com.example.dymestyandroid.recorder.LogoutRecordingFinalizer
import com.example.dymestyandroid.schedule.cloud.MailUnbindPurgeBlocklist
import com.example.dymestyandroid.schedule.cloud.ScheduleCloudSync
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourceCache
import java.time.LocalDate
import java.time.ZoneId
import timber.log.Timber

/**
 * 退出登录时的客户端会话收尾。
 * forceAbortBridgeWork 为 true 时强制中止 bridge 录音/合并，否则停止录音并等待保存；各步骤失败只记录日志，不阻塞退出。
 */
object AuthSession {

    /**
     * With the default false, recording is stopped and its save is awaited; true aborts the bridge
     * merge instead.
     */
    suspend fun clearLocalSession(ctx: Context, forceAbortBridgeWork: Boolean = false) {
        Timber.tag(TAG).i("clearLocalSession begin forceAbort=%s", forceAbortBridgeWork)
        runCatching {
            if (forceAbortBridgeWork) {
                LogoutRecordingFinalizer.forceAbortBridgeMergeAndClear(ctx)
            } else {
                LogoutRecordingFinalizer.stopBridgeRecordingAndAwaitSave(ctx)
            }
        }.onFailure { e ->
            Timber.tag(TAG).e(e, "%s", "stop/abort bridge recording before logout failed: ${e.message}")
        }.onSuccess {
            Timber.tag(TAG).i("clearLocalSession step=bridge_recording ok")
        }
        runCatching {
            // This must run before UserPrefs.clear, because it reads the Gmail and Outlook binding
            // flags kept in UserPrefs.
            purgeThirdPartyMailBindingsBeforeLogout(ctx)
        }.onFailure { e ->
            Timber.tag(TAG).w(e, "%s", "purge mail bindings before logout failed")
        }.onSuccess {
            Timber.tag(TAG).i("clearLocalSession step=purge_mail ok")
        }
        runCatching {
            // Both sources are cleared whether or not they were bound.
            MailUnbindPurgeBlocklist.clearForSource(ctx, ImportedScheduleSource.GOOGLE)
            MailUnbindPurgeBlocklist.clearForSource(ctx, ImportedScheduleSource.OUTLOOK)
        }.onFailure { e ->
            Timber.tag(TAG).w(e, "%s", "clear mail unbind purge blocklist failed")
        }.onSuccess {
            Timber.tag(TAG).i("clearLocalSession step=blocklist ok")
        }
        TokenManager.clearToken()
        Timber.tag(TAG).i("clearLocalSession step=token_cleared ok")
        UserPrefs.clear(ctx)
        Timber.tag(TAG).i("clearLocalSession step=user_prefs_cleared ok")
        AssistantVoiceResourceCache.clear()
        Timber.tag(TAG).i("clearLocalSession step=assistant_voice_resource_cache_cleared ok")
        runCatching {
            AssistantLocationContextStore.clear(ctx)
        }.onFailure { e ->
            Timber.tag(TAG).w(e, "%s", "clear location context failed")
        }.onSuccess {
            Timber.tag(TAG).i("clearLocalSession step=location ok")
        }
        Timber.tag(TAG).i("clearLocalSession done")
    }

    /**
     * 用户登出前：若已绑定 Gmail/Outlook，则解除绑定并清理云端中该来源的导入日程。
     */
    private suspend fun purgeThirdPartyMailBindingsBeforeLogout(ctx: Context) {
        // One date in the system zone is computed once and passed to both purges.
        val logicalDate = LocalDate.now(ZoneId.systemDefault())
        if (UserPrefs.isGmailBound(ctx)) {
            // The flag is set to false before the purge. If the Google purge throws, the Outlook
            // branch is skipped and the caller's runCatching logs the failure.
            UserPrefs.saveGmailBinding(ctx, false)
            ScheduleCloudSync.purgeImportedMailSourceAfterUnbind(
                ctx,
                ImportedScheduleSource.GOOGLE,
                logicalDate,
            )
        }
        if (UserPrefs.isOutlookBound(ctx)) {
            UserPrefs.saveOutlookBinding(ctx, false)
            ScheduleCloudSync.purgeImportedMailSourceAfterUnbind(
                ctx,
                ImportedScheduleSource.OUTLOOK,
                logicalDate,
            )
        }
    }

    private const val TAG = "AuthSession"
}
