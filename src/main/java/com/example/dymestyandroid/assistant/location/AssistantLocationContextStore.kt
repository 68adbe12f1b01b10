/*
 * Keeps a persistent location context ID and a revision counter in private SharedPreferences,
 * opened lazily from the application context. The ID is created as a random UUID on first read and
 * reused afterwards. clear wipes the whole preferences file, so the next locationContextId call
 * creates a new ID and the revision starts again from 0.
 */
package com.example.dymestyandroid.assistant.location

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import timber.log.Timber

/**
 * [locationContextId]：客户端实例根 ID；revision：单调递增修订号。
 * [clear] 会同时清空两者。
 */
object AssistantLocationContextStore {

    private const val PREF_NAME = "assistant_location_prefs"
    private const val KEY_CONTEXT_ID = "location_context_id"
    private const val KEY_REVISION = "location_revision"
    private const val TAG = "AssistantLocationCtx"

    @Volatile
    private var prefs: SharedPreferences? = null

    private fun prefs(ctx: Context): SharedPreferences {
        prefs?.let { return it }
        // Double-checked: the volatile field is read without the lock, then checked again under
        // it, so only one instance is ever stored.
        return synchronized(this) {
            prefs ?: ctx.applicationContext
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .also { prefs = it }
        }
    }

    @Synchronized
    fun locationContextId(ctx: Context): String {
        val p = prefs(ctx)
        var id = p.getString(KEY_CONTEXT_ID, null)?.trim().orEmpty()
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString()
            p.edit().putString(KEY_CONTEXT_ID, id).apply()
            Timber.tag(TAG).i("created locationContextId=%s", id)
        }
        return id
    }

    /** 递增并返回新 revision。 */
    @Synchronized
    fun bumpRevision(ctx: Context): Long {
        val p = prefs(ctx)
        // Example: a stored 4 returns 5, and a missing value returns 1. @Synchronized keeps
        // concurrent bumps in this process from returning the same value.
        val next = p.getLong(KEY_REVISION, 0L) + 1L
        p.edit().putLong(KEY_REVISION, next).apply()
        return next
    }

    /**
     * Returns 0 before the first bump and after clear.
     */
    fun currentRevision(ctx: Context): Long = prefs(ctx).getLong(KEY_REVISION, 0L)

    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().apply()
        Timber.tag(TAG).i("cleared locationContextId/revision")
    }
}
