/*
 * Stores AI chat UI state in a separate private SharedPreferences file. It holds the last opened
 * session with its chat type and business id, a per-operation business id map, and the floating
 * orb position as screen fractions. Each getter reads with a sentinel default and turns that value
 * into null, so callers get null until the matching save has run. Saves use apply, which writes to
 * disk in the background but is seen at once by later reads in the same process.
 */
package com.example.dymestyandroid.storage

import android.content.Context

object AiChatPrefs {

    private const val PREFS = "ai_chat_prefs"

    private const val KEY_LAST_SID = "last_session_id"

    private const val KEY_LAST_TYPE = "last_chat_type"

    private const val KEY_LAST_BIZ = "last_business_id"

    fun getLastSessionId(ctx: Context): String? {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST_SID, null)
    }

    /**
     * All three values go through one editor, so they are committed together.
     */
    fun saveLastOpenedSession(ctx: Context, sessionId: String, chatType: String, businessId: Long) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_SID, sessionId)
            .putString(KEY_LAST_TYPE, chatType)
            .putLong(KEY_LAST_BIZ, businessId)
            .apply()
    }

    private const val KEY_FLOATING_ORB_X_FRAC = "floating_ai_orb_x_frac"

    private const val KEY_FLOATING_ORB_Y_FRAC = "floating_ai_orb_y_frac"

    /**
     * The key is this prefix plus the trimmed operation id. For example, the operation " 42 " is
     * stored under "op_biz_42", so padded and unpadded ids share one entry.
     */
    private const val KEY_OP_BIZ_PREFIX = "op_biz_"

    fun getBusinessIdForOperationId(ctx: Context, operationId: String): Long? {
        val op = operationId.trim()
        if (op.isEmpty()) return null
        val v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_OP_BIZ_PREFIX + op, -1L)
        // The -1 default and any stored non-positive value both come back as null, matching the
        // save method, which refuses to write such values.
        return v.takeIf { it > 0L }
    }

    fun saveBusinessIdForOperationId(ctx: Context, operationId: String, businessId: Long) {
        val op = operationId.trim()
        if (op.isEmpty() || businessId <= 0L) return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_OP_BIZ_PREFIX + op, businessId)
            .apply()
    }

    /**
     * A negative sentinel works because saved fractions are clamped to 0..1, so a negative read
     * means nothing was saved. For example, a saved x of 1.3 is stored as 1.0, and the getter
     * clamps again on read.
     */
    private const val FRAC_UNSET = -1f
    fun getFloatingAiOrbPositionFrac(ctx: Context): Pair<Float, Float>? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val x = p.getFloat(KEY_FLOATING_ORB_X_FRAC, FRAC_UNSET)
        val y = p.getFloat(KEY_FLOATING_ORB_Y_FRAC, FRAC_UNSET)
        if (x < 0f || y < 0f) return null
        return x.coerceIn(0f, 1f) to y.coerceIn(0f, 1f)
    }

    fun saveFloatingAiOrbPositionFrac(ctx: Context, xFrac: Float, yFrac: Float) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_FLOATING_ORB_X_FRAC, xFrac.coerceIn(0f, 1f))
            .putFloat(KEY_FLOATING_ORB_Y_FRAC, yFrac.coerceIn(0f, 1f))
            .apply()
    }
}
