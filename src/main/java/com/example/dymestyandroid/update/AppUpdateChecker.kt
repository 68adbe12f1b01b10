/*
 * Fetches the newest published version for a channel, blocking the calling thread, and decides
 * whether the running version is older. needUpdateBlocking drives the flow: fetchLatestBlocking
 * returns the server record or null, getIgnoredVersion reads a version saved by setIgnoredVersion
 * in private SharedPreferences, and compareVersionString orders the two strings with
 * semantic-version rules before an UpdateCheckResult is built. openUrl then sends the user to the
 * download address.
 */
package com.example.dymestyandroid.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.dymestyandroid.api.AndroidVersionReq
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * AppUpdateChecker（同步阻塞调用版本）
 * - 提供 fetchLatestBlocking 与 needUpdateBlocking
 * - 新版本比较支持 SemVer + 预发布 (如 1.2.3-beta.2 < 1.2.3)
 * - SharedPreferences 中存储“忽略的版本号”，用于“忽略此版本”功能
 */
object AppUpdateChecker {

    /**
     * getIgnoredVersion and setIgnoredVersion share this preference file and key, so changing
     * either breaks the ignore feature for already saved values.
     */
    private const val PREFS = "app_update_prefs"
    private const val KEY_IGNORED_VERSION = "ignored_version"

    // --- 忽略版本 ---

    fun getIgnoredVersion(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_IGNORED_VERSION, null)

    fun setIgnoredVersion(context: Context, version: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_IGNORED_VERSION, version).apply()
    }

    // --- 网络拉取：同步阻塞 ---

    fun fetchLatestBlocking(channel: String): AndroidVersionResponse? = runBlocking {
        try {
            // runBlocking holds the caller until the request finishes, while withContext runs the
            // request itself on the IO dispatcher.
            val resp = withContext(Dispatchers.IO) {
                handle(ApiProvider.service.androidVersionLatest(AndroidVersionReq(channel)))
            }
            // A missing id becomes 0, and a missing url or version becomes an empty string. An
            // empty version later parses with no numeric segments.
            if (resp.code == 200) {
                val data = resp.data
                if (data == null) {
                    Timber.tag("Update").w("androidVersionLatest success but data is null")
                    null
                } else {
                    AndroidVersionResponse(
                        id = data.id ?: 0L,
                        url = data.url.orEmpty(),
                        version = data.version.orEmpty(),
                        text = data.text
                    )
                }
            } else {
                Timber.tag("Update").w("androidVersionLatest failed: code=${resp.code}, message=${resp.message}")
                null
            }
        } catch (e: Exception) {
            // Any exception, including ones thrown by handle, becomes null, just like a non-200
            // reply, so callers cannot tell the causes apart.
            Timber.tag("Update").e(e, "%s", "fetchLatest error")
            null
        }
    }

    // --- 版本比较：支持 SemVer + 预发布（pre-release） ---

    private data class SemVer(
        val nums: List<Int>,
        val pre: List<String>?
    )

    /**
     * For example, "v1.2.3-beta.2" parses to nums [1,2,3] and pre ["beta","2"]. A null or blank
     * input gives empty nums and a null pre.
     */
    private fun parseSemVer(raw: String?): SemVer {
        if (raw.isNullOrBlank()) return SemVer(emptyList(), null)
        val s = raw.trim().lowercase()
        // 支持可选前缀 'v'
        val sAfterV = s.removePrefix("v")
        // 拆出预发布 -xxx
        val parts = sAfterV.split("-", limit = 2)
        val core = parts[0]
        /**
         * Segments that are not numbers count as 0, so "1.x" compares equal to "1.0".
         */
        val nums = core.split(".").map { it.toIntOrNull() ?: 0 }
        /**
         * "1.0-" yields an empty list rather than null, so it still ranks below plain "1.0".
         */
        val pre = if (parts.size > 1) parts[1].split(".").filter { it.isNotBlank() } else null
        return SemVer(nums, pre)
    }

    // 预发布比较：无预发布 > 有预发布；逐段比较（数字按数值，字符串按字典序）
    private fun comparePre(a: List<String>?, b: List<String>?): Int {
        if (a == null && b == null) return 0
        if (a == null) return 1  // a 稳定版本，无预发布，> b
        if (b == null) return -1 // a 有预发布，< b 无预发布
        val n = maxOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a.getOrNull(i)
            val y = b.getOrNull(i)
            if (x == null && y == null) return 0
            // When all shared segments match, the shorter list is smaller: ["beta"] vs
            // ["beta","1"] returns -1.
            if (x == null) return -1 // 短的小
            if (y == null) return 1

            val xi = x.toIntOrNull()
            val yi = y.toIntOrNull()
            val cmp = when {
                xi != null && yi != null -> xi.compareTo(yi)
                // A numeric segment ranks below a non-numeric one: ["1"] vs ["alpha"] returns -1.
                xi != null && yi == null -> -1 // 纯数字 < 字母串
                xi == null && yi != null -> 1
                else -> x.compareTo(y)         // 字符串字典序
            }
            if (cmp != 0) return cmp
        }
        return 0
    }

    /**
     * The result is negative when current is older than latest. Missing numeric segments count as
     * 0: "1.2" vs "1.2.0-rc.1" ties on numbers, then the stable side wins, giving 1.
     */
    fun compareVersionString(current: String, latest: String): Int {
        val a = parseSemVer(current)
        val b = parseSemVer(latest)

        // 比较主版本号，短的一方缺段用 0 补
        val n = maxOf(a.nums.size, b.nums.size)
        for (i in 0 until n) {
            val x = a.nums.getOrNull(i) ?: 0
            val y = b.nums.getOrNull(i) ?: 0
            val c = x.compareTo(y)
            if (c != 0) return c
        }

        // 主版本一致，比预发布
        return comparePre(a.pre, b.pre)
    }

    /**
     * 同步阻塞判断是否需要更新
     * - 跳过“忽略的版本号”
     * - 网络失败返回 null
     */
    fun needUpdateBlocking(
        context: Context,
        currentVersion: String,
        channel: String
    ): UpdateCheckResult? {
        val latest = fetchLatestBlocking(channel) ?: return null
        val ignored = getIgnoredVersion(context)
        // This is a case-insensitive string match, not a semantic one. An ignored "v1.2" does not
        // suppress "1.2", and a match reports needUpdate false without comparing versions.
        if (!ignored.isNullOrBlank() && ignored.equals(latest.version, ignoreCase = true)) {
            Timber.tag("Update").d("版本 ${latest.version} 被忽略，不提示更新")
            return UpdateCheckResult(
                needUpdate = false,
                currentVersion = currentVersion,
                latestVersion = latest.version,
                url = latest.url,
                text = latest.text
            )
        }
        val cmp = compareVersionString(currentVersion, latest.version)
        // Only a strictly older current version triggers an update. Equal versions give cmp 0, so
        // need is false.
        val need = cmp < 0
        Timber.tag("Update").d("当前=$currentVersion, 最新=${latest.version}, cmp=$cmp, needUpdate=$need")
        return UpdateCheckResult(
            needUpdate = need,
            currentVersion = currentVersion,
            latestVersion = latest.version,
            url = latest.url,
            text = latest.text
        )
    }

    // --- 打开下载地址 ---
    fun openUrl(context: Context, url: String) {
        // runCatching discards any failure to build or launch the intent, so the caller gets no
        // signal that nothing opened.
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK lets startActivity work when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
