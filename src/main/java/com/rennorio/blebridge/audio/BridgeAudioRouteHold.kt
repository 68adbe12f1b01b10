/*
 * Keeps a route-hold marker that several processes can see. mark writes the current epoch millis
 * to a file in filesDir and mirrors a flag plus that timestamp into SharedPreferences; clear
 * removes both. isHeld decides from the file alone, aging it against a six-hour limit.
 */
package com.rennorio.blebridge.audio

import android.content.Context
import java.io.File
import timber.log.Timber

/**
 * 跨进程的 **`route_hold`** 标记：时间戳写入 filesDir 下的文件，同时同步写入 SharedPreferences。
 *
 * **`route_hold_at`** 续航上限 **6h**：过期时 [isHeld] 删除标记文件。
 */
object BridgeAudioRouteHold {

    private const val TAG = "BridgeAudioRouteHold"
    const val SP_NAME = "ble_audio_route"
    const val KEY_ROUTE_HOLD = "route_hold"
    /** 续航时间戳 */
    const val KEY_ROUTE_HOLD_AT = "route_hold_at"
    /** 续航上限 6h，防异常遗留 */
    const val ROUTE_HOLD_STALE_MS = 6L * 60 * 60 * 1000L
    /** hold 标记文件名（位于 filesDir） */
    const val HOLD_FILE_NAME = "ble_audio_route_hold"

    fun holdFile(context: Context): File =
        File(context.applicationContext.filesDir, HOLD_FILE_NAME)

    fun mark(context: Context, reason: String = "") {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val f = holdFile(app)
        try {
            // The file is written and synced with fd.sync before the preferences are committed, so
            // if the write throws, the catch only logs and the preferences keep their previous
            // values.
            f.outputStream().use { out ->
                out.write(now.toString().toByteArray(Charsets.UTF_8))
                out.fd.sync()
            }
            // commit writes synchronously, unlike apply, so the flag and timestamp are on disk
            // when mark returns.
            app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ROUTE_HOLD, true)
                .putLong(KEY_ROUTE_HOLD_AT, now)
                .commit()
            Timber.tag(TAG).i("📌 mark route_hold reason=$reason at=$now file=${f.absolutePath}")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "❌ mark route_hold failed reason=$reason: ${e.message}")
        }
    }

    fun clear(context: Context, reason: String = "") {
        val app = context.applicationContext
        val f = holdFile(app)
        // deleted is true when no file existed, and false only when delete fails or throws; the
        // preferences are reset either way.
        val deleted = runCatching { if (f.exists()) f.delete() else true }.getOrDefault(false)
        app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ROUTE_HOLD, false)
            .remove(KEY_ROUTE_HOLD_AT)
            .commit()
        Timber.tag(TAG).i("🧹 clear route_hold reason=$reason deleted=$deleted")
    }

    /**
     * @return Pair(held, ageMs)
     * - 文件不存在 → (false, -1)
     * - 内容无法解析为正数 → 用 lastModified 算 age
     * - age > 6h → 已过期，**删除文件** 返回 (false, age)
     */
    fun isHeld(context: Context): Pair<Boolean, Long> {
        val f = holdFile(context)
        if (!f.exists()) return false to -1L
        val ts = readHoldAt(f)
        // A zero from readHoldAt covers empty, non-numeric, zero, negative or unreadable content;
        // the file's lastModified time then stands in for the stored timestamp.
        if (ts <= 0L) {
            val age = (System.currentTimeMillis() - f.lastModified()).coerceAtLeast(0L)
            return if (age > ROUTE_HOLD_STALE_MS) {
                runCatching { f.delete() }
                false to age
            } else {
                true to age
            }
        }
        // Not clamped here, so a stored time ahead of the clock gives a negative age, which counts
        // as held. Example: a mark seven hours ago gives an age of 25,200,000 ms, above
        // 21,600,000, so the file is deleted and (false, 25200000) is returned.
        val age = System.currentTimeMillis() - ts
        if (age > ROUTE_HOLD_STALE_MS) {
            runCatching { f.delete() }
            return false to age
        }
        return true to age
    }

    private fun readHoldAt(file: File): Long =
        runCatching { file.readText(Charsets.UTF_8).trim().toLongOrNull() ?: 0L }.getOrDefault(0L)
}
