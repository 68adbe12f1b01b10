/*
 * Keeps at most one unfinished voice session id, with a reason and save time, in private
 * SharedPreferences so that its end can be reported on a later cold start. markActive overwrites
 * that single slot, and clearIf empties it only when the stored id matches. recoverIfNeeded reads
 * the slot with peek rather than consumePending, sends the end request on the IO dispatcher, and
 * clears the slot only after the request succeeds. A missing token or a failed request therefore
 * leaves the record in place for the next start. Every write uses commit, so it reaches disk
 * before the call returns.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.Context
import android.content.SharedPreferences
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.RealtimeVoiceSessionEndReq
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.api.handle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 页面关闭时写入的待结束 voice session。
 * 冷启动时在 IO 线程上报结束，成功后清除。
 */
object PendingVoiceSessionStore {
    private const val PREF = "pending_voice_session"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_REASON = "reason"
    private const val KEY_SAVED_AT = "saved_at_ms"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun markActive(context: Context, sessionId: String, reason: String = "page_closed") {
        val sid = sessionId.trim()
        if (sid.isEmpty()) return
        // Any session id stored earlier is replaced, because the slot holds only one session.
        prefs(context).edit()
            .putString(KEY_SESSION_ID, sid)
            .putString(KEY_REASON, reason)
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .commit()
        VoiceRtcDiag.d("PendingVoice", "markActive sessionId=${sid.take(8)}…")
    }

    fun clearIf(context: Context, sessionId: String?) {
        val sid = sessionId?.trim().orEmpty()
        if (sid.isEmpty()) return
        val p = prefs(context)
        val cur = p.getString(KEY_SESSION_ID, null)
        // If another session has been marked since this id was stored, its record is left
        // untouched.
        if (cur != sid) return
        p.edit()
            .remove(KEY_SESSION_ID)
            .remove(KEY_REASON)
            .remove(KEY_SAVED_AT)
            .commit()
        VoiceRtcDiag.d("PendingVoice", "clearIf sessionId=${sid.take(8)}…")
    }

    fun clear(context: Context) {
        prefs(context).edit()
            .remove(KEY_SESSION_ID)
            .remove(KEY_REASON)
            .remove(KEY_SAVED_AT)
            .commit()
    }

    /** 读取并清空 */
    fun consumePending(context: Context): Pair<String, String>? {
        val p = prefs(context)
        val sid = p.getString(KEY_SESSION_ID, null)?.trim().orEmpty()
        if (sid.isEmpty()) return null
        // A missing or blank reason falls back to "page_closed", the same default that markActive
        // uses.
        val reason = p.getString(KEY_REASON, null)?.trim().orEmpty().ifEmpty { "page_closed" }
        // The slot is cleared before the pair is returned, so if the caller's report then fails,
        // the record is gone.
        clear(context)
        return sid to reason
    }

    fun peek(context: Context): Pair<String, String>? {
        val p = prefs(context)
        val sid = p.getString(KEY_SESSION_ID, null)?.trim().orEmpty()
        if (sid.isEmpty()) return null
        val reason = p.getString(KEY_REASON, null)?.trim().orEmpty().ifEmpty { "page_closed" }
        return sid to reason
    }

    suspend fun recoverIfNeeded(context: Context) {
        // peek is used instead of consumePending so that the record survives a skipped or failed
        // report.
        val pending = peek(context) ?: return
        val token = TokenManager.getToken()
        if (token.isNullOrBlank()) {
            VoiceRtcDiag.d("PendingVoice", "recover skip: no token")
            return
        }
        val (sid, reason) = pending
        VoiceRtcDiag.i("PendingVoice", "recover cold-start end sessionId=${sid.take(8)}… reason=$reason")
        val ok = withContext(Dispatchers.IO) {
            // Any exception thrown by the request or by handle() counts as a failure and is
            // logged.
            runCatching {
                val resp = ApiProvider.service.realtimeVoiceSessionEnd(
                    RealtimeVoiceSessionEndReq(sid, reason)
                )
                resp.handle()
                true
            }.getOrElse { e ->
                VoiceRtcDiag.e("PendingVoice", "recover end failed: ${e.message}", e)
                false
            }
        }
        // clearIf checks the id, so a session marked while the request was in flight is kept.
        if (ok) clearIf(context, sid)
    }
}
