/*
 * Caches user-guide pages, their static and media assets, and Web API JSON responses on
 * app-private disk, and hands them to a WebView as WebResourceResponse objects. Each resource is
 * addressed by a SHA-256 key built from the host, the lowercased path and sometimes a sorted
 * query. It is stored as a JSON meta file plus a .bin body file, both written as .part files and
 * then renamed into place. Reads go through intercept, resolveMediaForDisplay, read or getApi. On
 * a miss, or on a hit while online, fetchAndStore is queued on a four-thread pool, deduplicated by
 * key, and sends conditional requests using the stored ETag and Last-Modified. Every write ends in
 * trimIfNeeded, which evicts the oldest accessedAt entries until the recorded sizes fit MAX_BYTES;
 * reads refresh accessedAt under metaLock.
 */
package com.example.dymestyandroid.support

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.utils.NetworkUtils
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

/**
 * 用戶指南 WebView 快取：同一頁面若已有快取則直接使用（即使有網路）。
 * 有網路且當前從未顯示：顯示目前網站內容，並於背景抓取後更新快取（供下次秒開）。
 * 無網路：優先使用本地快取。
 *
 * - 保活：每次讀寫更新 accessedAt；總容量上限內，淘汰「太久沒顯示過」的快取（LRU）。
 * - 快取鍵：URL（host+path+排序後 query）SHA-256；路徑整體小寫。
 * - 僅攔截 GET／HEAD。
 */
object UserGuidePageCache {
    private const val TAG = "UserGuidePageCache"
    /**
     * Root folder under filesDir; META_DIR holds <key>.json and BODY_DIR holds <key>.bin, and the
     * same hash key names both files of one entry.
     */
    private const val DIR_NAME = "user_guide_page_cache"
    private const val META_DIR = "meta"
    private const val BODY_DIR = "body"
    /** 資源快取總容量上限（約 300 MB），超出時 LRU 淘汰 */
    private const val MAX_BYTES = 300L * 1024 * 1024

    /**
     * Exactly the union of DOCUMENT_EXTENSIONS and MEDIA_EXTENSIONS; an extension in this set lets
     * looksLikeStaticOrMedia accept a URL from any host.
     */
    private val STATIC_EXTENSIONS = setOf(
        "html", "htm", "css", "js", "mjs", "map", "json", "wasm",
        "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "bmp", "avif",
        "mp4", "webm", "ogg", "mp3", "wav", "m4a", "aac",
        "woff", "woff2", "ttf", "otf", "eot"
    )

    /** 文件／字型：快取鍵保留 query */
    private val DOCUMENT_EXTENSIONS = setOf(
        "html", "htm", "css", "js", "mjs", "map", "json", "wasm",
        "woff", "woff2", "ttf", "otf", "eot"
    )

    /** 圖片／影音：快取鍵忽略 query */
    private val MEDIA_EXTENSIONS = setOf(
        "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "bmp", "avif",
        "mp4", "webm", "ogg", "mp3", "wav", "m4a", "aac"
    )

    /**
     * Holds cache keys, not raw URLs, for fetches that are queued or running; a failed add makes a
     * repeat schedule a no-op until the task's finally removes the key.
     */
    private val inFlightUrls = ConcurrentHashMap.newKeySet<String>()
    /**
     * Serializes meta-file replacement between touchAccess's read-modify-write and a writer's
     * rename; body files are written without this lock.
     */
    private val metaLock = Any()
    /**
     * Daemon threads, so pending fetches do not keep the process alive; at most four fetches run
     * at once and further tasks wait in the pool's unbounded queue.
     */
    private val backgroundExecutor: ExecutorService = Executors.newFixedThreadPool(4) { runnable ->
        Thread(runnable, "UserGuidePageCache-bg").apply { isDaemon = true }
    }

    /**
     * Evaluated on every access, so each fetch uses whatever ApiProvider.downloadClient returns at
     * that moment.
     */
    private val client: OkHttpClient get() = ApiProvider.downloadClient

    /**
     * Same-origin user-guide URLs always qualify; any other URL qualifies only when the embedding
     * document is a user-guide URL and the request looks static or media. E.g. a CDN .png loaded
     * by a user-guide page passes, while the same .png loaded by another page does not.
     */
    fun isCacheableGet(requestUrl: String?, documentUrl: String?): Boolean {
        if (requestUrl.isNullOrBlank()) return false
        if (isSameOriginUserGuideUrl(requestUrl)) return true
        if (!UserGuideUrls.isUserGuideUrl(documentUrl)) return false
        return looksLikeStaticOrMedia(requestUrl)
    }

    /**
     * Needs http or https, a host containing SUPPORT_HOST as a case-insensitive substring, and a
     * normalized path that is /user-guide or lies below it. Because normalizePath lowercases and
     * strips one trailing slash, /User-Guide/ matches but /user-guides does not.
     */
    fun isSameOriginUserGuideUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val host = uri.host.orEmpty()
        if (!host.contains(SupportPageCache.SUPPORT_HOST, ignoreCase = true)) return false
        val scheme = uri.scheme?.lowercase(Locale.US)
        if (scheme != "http" && scheme != "https") return false
        val path = normalizePath(uri.path)
        return path == "/user-guide" || path.startsWith("/user-guide/")
    }

    fun looksLikeStaticOrMedia(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.US)
        if (scheme != "http" && scheme != "https") return false
        val pathRaw = uri.path.orEmpty().substringBefore('?')
        val ext = pathRaw.substringAfterLast('.', "").lowercase(Locale.US)
        if (ext in STATIC_EXTENSIONS) return true
        // Fallback for asset URLs without an extension; the fragments match anywhere in the path,
        // so /images/ and /imagery both satisfy /image.
        val pathLower = pathRaw.lowercase(Locale.US)
        if (pathLower.contains("/image") || pathLower.contains("/video") ||
            pathLower.contains("/img/") || pathLower.contains("/media/") ||
            pathLower.contains("/ug/")
        ) return true
        return false
    }

    /**
     * - 有快取 → 一律使用快取（無論有無網路）；有網路時背景更新
     * - 無快取 + 無網路 → 回傳 null
     * - 無快取 + 有網路 → 交給網站載入，背景抓取供下次快取
     */
    fun intercept(
        context: Context,
        request: WebResourceRequest?,
        documentUrl: String?,
        isOnline: Boolean = NetworkUtils.isNetworkAvailable(context),
    ): WebResourceResponse? {
        // A null request, any method other than GET or HEAD, or a URL rejected by isCacheableGet
        // returns null, and the WebView then loads from the network itself.
        if (request == null) return null
        val method = request.method?.uppercase(Locale.US).orEmpty()
        if (method != "GET" && method != "HEAD") return null
        val requestUrl = request.url?.toString() ?: return null
        if (!isCacheableGet(requestUrl, documentUrl)) return null
        // read also bumps accessedAt, so each served hit keeps the entry away from LRU eviction.
        val cached = read(context, requestUrl)
        if (cached != null) {
            Timber.tag(TAG).d("intercept hit: %s", requestUrl)
            if (isOnline) {
                // The hit is returned right away even when online; the refetch only updates the
                // disk copy, so new content shows on the next load.
                scheduleBackgroundFetch(context, requestUrl)
            }
            // Cached HTML without a <base> tag gets one pointing at the normalized page directory,
            // so relative links resolve against that page's location.
            val body = ensureHtmlBaseForRequest(cached, requestUrl)
            return body.toWebResourceResponse()
        }
        if (isOnline) {
            Timber.tag(TAG).d("intercept miss pass-through + prefetch: %s", requestUrl)
            // Returning null lets the WebView fetch the page itself, and the prefetch downloads
            // the same URL separately to fill the cache.
            scheduleBackgroundFetch(context, requestUrl)
            return null
        }
        Timber.tag(TAG).d("intercept miss offline: %s", requestUrl)
        return null
    }

    /** 背景抓取資源；以既有快取的 ETag／Last-Modified 做條件請求 */
    fun scheduleBackgroundFetch(context: Context, url: String) {
        // Skipped when offline, and for URLs without a host because cacheKey returns null for
        // them.
        if (url.isBlank() || !NetworkUtils.isNetworkAvailable(context)) return
        val key = cacheKey(url) ?: return
        // Deduplication is per key, so two URLs that differ only in an ignored query share one
        // in-flight fetch.
        if (!inFlightUrls.add(key)) return
        // Only the application context is captured by the queued task.
        val appContext = context.applicationContext
        backgroundExecutor.execute {
            try {
                // readMeta avoids loading the old body, and the empty-body stub supplies only the
                // validators; readMeta also records an access.
                val existing = readMeta(appContext, url)
                val result = fetchAndStore(appContext, url, existing?.let { toStubResource(it) })
                Timber.tag(TAG).d(
                    "bg fetch %s url=%s",
                    if (result != null) "ok" else "fail",
                    url
                )
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "bg fetch failed url=%s", url)
            } finally {
                // Released on success, on failure and on exception, so a later call can retry.
                inFlightUrls.remove(key)
            }
        }
    }

    /**
     * What a media view should load: a cached body file with its stored MIME type, or the remote
     * URL unchanged.
     */
    sealed class MediaDisplaySource {
        data class Local(val file: File, val mimeType: String) : MediaDisplaySource()
        data class Remote(val url: String) : MediaDisplaySource()
    }

    /**
     * Entry metadata read without the body; when fields are missing, size falls back to the body
     * file's length and savedAt to its modification time.
     */
    data class CacheMeta(
        val mimeType: String,
        val encoding: String?,
        val etag: String?,
        val lastModified: String?,
        val size: Long,
        val savedAt: Long,
    )

    /**
     * 有快取優先回傳本地檔案（有網路時並於背景更新）；否則回傳遠端 URL。
     */
    fun resolveMediaForDisplay(context: Context, url: String): MediaDisplaySource {
        /**
         * A blank URL yields Remote("") without touching disk.
         */
        val normalized = url.trim()
        if (normalized.isEmpty()) return MediaDisplaySource.Remote(normalized)
        val appContext = context.applicationContext
        val online = NetworkUtils.isNetworkAvailable(appContext)
        val body = cachedBodyFile(appContext, normalized)
        val meta = readMeta(appContext, normalized)
        /**
         * Body and meta must both be valid; if either is missing, the remote URL is returned and
         * nothing is scheduled here.
         */
        if (body != null && meta != null) {
            if (online) {
                scheduleBackgroundFetch(appContext, normalized)
            }
            return MediaDisplaySource.Local(body, meta.mimeType)
        }
        return MediaDisplaySource.Remote(normalized)
    }

    /** 圖片／影片已顯示成功後：背景寫入快取（供下次秒開或離線） */
    fun scheduleCacheAfterDisplay(context: Context, url: String) {
        // Same as scheduleBackgroundFetch; when validators are stored, an unchanged resource can
        // be answered with a 304 and no body.
        scheduleBackgroundFetch(context, url)
    }

    /**
     * 預載媒體 URL：[priorityUrls] 優先，其餘去重後依序排入背景抓取。
     */
    fun prefetchMediaUrls(
        context: Context,
        urls: Collection<String>,
        priorityUrls: Collection<String> = emptyList(),
    ) {
        val appContext = context.applicationContext
        // Nothing is queued offline; every URL still goes through scheduleBackgroundFetch, whose
        // in-flight set drops those already queued or running.
        if (!NetworkUtils.isNetworkAvailable(appContext)) return
        // Priority URLs are submitted first. E.g. urls [a, b, c] with priority [c] are queued in
        // the order c, a, b.
        val priority = normalizePrefetchUrls(priorityUrls)
        val rest = normalizePrefetchUrls(urls)
            .filter { it !in priority }
        (priority + rest).forEach { url ->
            scheduleBackgroundFetch(appContext, url)
        }
    }

    /**
     * Trims each URL, drops empty ones and removes exact duplicates in first-seen order; URLs that
     * differ only in an ignored query are merged later by the key check.
     */
    private fun normalizePrefetchUrls(urls: Collection<String>): List<String> =
        urls.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()

    /** 快取 body 檔（存在且非空時） */
    fun cachedBodyFile(context: Context, url: String): File? {
        // A zero-length body counts as absent, as in readByKey; unlike read, this does not update
        // accessedAt.
        val key = cacheKey(url) ?: return null
        val file = bodyFile(context, key)
        return file.takeIf { it.isFile && it.length() > 0L }
    }

    fun readMeta(context: Context, url: String): CacheMeta? {
        val key = cacheKey(url) ?: return null
        return readMetaByKey(context, key)
    }

    /**
     * Carries only the MIME type and validators; it is passed as existing to fetchAndStore, where
     * a 304 returns it without writing anything.
     */
    private fun toStubResource(meta: CacheMeta): CachedResource =
        CachedResource(
            mimeType = meta.mimeType,
            encoding = meta.encoding,
            body = ByteArray(0),
            etag = meta.etag,
            lastModified = meta.lastModified,
            savedAt = meta.savedAt,
        )

    /**
     * 網站文件直接走快取（有快取就用，不等待網路比對）。
     */
    fun hasMainDocumentCache(context: Context, url: String): Boolean {
        // Non-user-guide URLs always give false; the check loads the whole body and bumps
        // accessedAt, so calling it also keeps the page fresh for LRU.
        if (!isSameOriginUserGuideUrl(url)) return false
        return read(context, url) != null
    }

    /**
     * 向伺服器重新抓取並寫入快取，比對內容與 ETag 是否與舊快取不同。
     * @return true 表示原本無快取，或新內容／ETag 與舊快取不同
     */
    fun refreshMainDocument(context: Context, url: String): Boolean {
        // fetchAndStore blocks the calling thread until the response is handled.
        if (!isSameOriginUserGuideUrl(url)) return false
        if (!NetworkUtils.isNetworkAvailable(context)) return false
        // The full existing resource supplies the validators; on a 304, fetchAndStore returns that
        // same object, so the comparison below yields false.
        val existing = read(context, url)
        val fresh = fetchAndStore(context, url, existing) ?: return false
        if (existing == null) return true
        // Counts as changed when the stored bytes or the ETag differ; both sides hold bytes as
        // they are stored, so base-href injection alone does not count as a change.
        val changed = !existing.body.contentEquals(fresh.body) ||
            existing.etag != fresh.etag
        Timber.tag(TAG).d("refreshMainDocument changed=%s url=%s", changed, url)
        return changed
    }

    /** Web API 回應快取（與 HTML 同一套 SHA-256 鍵、meta＋body、保活與 LRU） */
    fun apiCacheKey(path: String, requestJson: String?): String {
        val normalizedPath = normalizeApiPath(path)
        val normalizedBody = normalizeJsonForKey(requestJson)
        return sha256Hex("POST|$normalizedPath|$normalizedBody")
    }

    fun putApi(context: Context, path: String, requestJson: String?, responseJson: String) {
        // Blank responses are never stored; the meta's url field holds api:<path>, which no code
        // here reads back.
        if (responseJson.isBlank()) return
        val key = apiCacheKey(path, requestJson)
        val resource = CachedResource(
            mimeType = "application/json",
            encoding = "utf-8",
            body = responseJson.toByteArray(Charsets.UTF_8),
            etag = null,
            lastModified = null,
            savedAt = System.currentTimeMillis(),
        )
        writeByKey(context, key, "api:$path", resource)
        Timber.tag(TAG).d("putApi path=%s key=%s bytes=%d", path, key, resource.body.size)
    }

    fun getApi(context: Context, path: String, requestJson: String?): String? {
        val key = apiCacheKey(path, requestJson)
        // Served regardless of age, because entries have no expiry and leave only through LRU
        // eviction.
        val resource = readByKey(context, key) ?: return null
        return runCatching { String(resource.body, Charsets.UTF_8) }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Makes equal JSON requests produce equal keys: objects are re-serialized with their keys
     * sorted at every depth, arrays keep their element order, and text that is neither, or fails
     * to parse, is used trimmed.
     */
    fun normalizeJsonForKey(raw: String?): String {
        if (raw.isNullOrBlank()) return "{}"
        return runCatching {
            val trimmed = raw.trim()
            when {
                trimmed.startsWith("{") -> sortJsonObject(JSONObject(trimmed)).toString()
                trimmed.startsWith("[") -> sortJsonArray(org.json.JSONArray(trimmed)).toString()
                else -> trimmed
            }
        }.getOrElse { raw.trim() }
    }

    /**
     * Relies on JSONObject keeping insertion order when it serializes, so inserting keys in sorted
     * order gives a canonical string.
     */
    private fun sortJsonObject(obj: JSONObject): JSONObject {
        val keys = obj.keys().asSequence().toList().sorted()
        val out = JSONObject()
        keys.forEach { key ->
            out.put(key, sortJsonValue(obj.get(key)))
        }
        return out
    }

    private fun sortJsonArray(arr: org.json.JSONArray): org.json.JSONArray {
        val out = org.json.JSONArray()
        for (i in 0 until arr.length()) {
            out.put(sortJsonValue(arr.get(i)))
        }
        return out
    }

    private fun sortJsonValue(value: Any?): Any? = when (value) {
        is JSONObject -> sortJsonObject(value)
        is org.json.JSONArray -> sortJsonArray(value)
        // The JSON null sentinel is kept, because JSONObject.put with a Kotlin null removes the
        // key instead.
        JSONObject.NULL -> JSONObject.NULL
        else -> value
    }

    /**
     * Full URLs are reduced to their path; a leading slash is ensured, one trailing slash is
     * dropped and the result is lowercased, while a query on a relative path stays as typed.
     */
    private fun normalizeApiPath(path: String): String {
        var p = path.trim()
        if (p.startsWith("http://") || p.startsWith("https://")) {
            p = Uri.parse(p).path.orEmpty()
        }
        if (!p.startsWith("/")) p = "/$p"
        if (p.length > 1 && p.endsWith("/")) p = p.dropLast(1)
        return p.lowercase(Locale.US)
    }

    /**
     * Returns null for URLs without a host; a hit loads the whole body into memory and bumps
     * accessedAt.
     */
    fun read(context: Context, url: String): CachedResource? {
        val key = cacheKey(url) ?: return null
        return readByKey(context, key)
    }

    private fun readByKey(context: Context, key: String): CachedResource? {
        return try {
            val metaFile = metaFile(context, key)
            val bodyFile = bodyFile(context, key)
            // An empty or missing body invalidates the pair even when the meta exists.
            if (!metaFile.isFile || !bodyFile.isFile || bodyFile.length() <= 0L) return null
            val meta = JSONObject(metaFile.readText())
            val body = bodyFile.readBytes()
            if (body.isEmpty()) return null
            // The access is recorded only after the body has been read successfully.
            touchAccess(context, key)
            // Blank stored strings map back to null and a blank mimeType to
            // application/octet-stream, the inverse of the empty-string placeholders written on
            // save.
            CachedResource(
                mimeType = meta.optString("mimeType").ifBlank { "application/octet-stream" },
                encoding = meta.optString("encoding").takeIf { it.isNotBlank() },
                body = body,
                etag = meta.optString("etag").takeIf { it.isNotBlank() },
                lastModified = meta.optString("lastModified").takeIf { it.isNotBlank() },
                savedAt = meta.optLong("savedAt", bodyFile.lastModified()),
            )
        } catch (e: Throwable) {
            // Malformed meta JSON or an I/O error is logged and reported as a miss.
            Timber.tag(TAG).w(e, "read failed key=%s", key)
            null
        }
    }

    /**
     * Only UTF-8 or charset-less HTML is rewritten, because injection decodes and re-encodes the
     * bytes as UTF-8; if nothing changes, the original object is returned.
     */
    private fun ensureHtmlBaseForRequest(cached: CachedResource, requestUrl: String): CachedResource {
        if (!cached.mimeType.contains("html", ignoreCase = true)) return cached
        if (!isUtf8Charset(cached.encoding)) return cached
        val stableUrl = SupportPageCache.normalizeSupportPageUrl(requestUrl)
        val injected = maybeInjectBaseHref(cached.body, cached.mimeType, requestUrl, stableUrl)
        if (injected.contentEquals(cached.body)) return cached
        return cached.copy(body = injected)
    }

    private fun fetchAndStore(
        context: Context,
        url: String,
        existing: CachedResource?,
    ): CachedResource? {
        // Always sends a GET, even for HEAD requests, with If-None-Match and If-Modified-Since
        // taken from existing; any HTTP error, empty body or exception gives null.
        return try {
            val builder = Request.Builder().url(url).get()
            existing?.etag?.let { builder.header("If-None-Match", it) }
            existing?.lastModified?.let { builder.header("If-Modified-Since", it) }
            client.newCall(builder.build()).execute().use { response ->
                if (response.code == 304 && existing != null) {
                    // On a 304 only the access time changes; the stored body and validators stay
                    // as they were.
                    touchAccess(context, cacheKey(url)!!)
                    return existing
                }
                if (!response.isSuccessful) {
                    Timber.tag(TAG).w("fetch HTTP %d url=%s", response.code, url)
                    return null
                }
                val body = response.body ?: return null
                val contentType = response.header("Content-Type").orEmpty()
                // The MIME type is the header value before any ';', or is derived from the URL
                // extension when the header is empty.
                val mimeType = parseMime(contentType, url)
                val encoding = parseCharset(contentType, mimeType)
                val etag = response.header("ETag")
                val lastModified = response.header("Last-Modified")
                // The URL after redirects becomes the base for injected HTML, while the cache key
                // stays on the requested url.
                val finalUrl = response.request.url.toString()
                val now = System.currentTimeMillis()
                // Streamed media goes straight to disk, and the returned resource then has an
                // empty body.
                if (shouldStreamBodyToDisk(mimeType, url)) {
                    return writeStreamedBody(
                        context = context,
                        url = url,
                        mimeType = mimeType,
                        encoding = encoding,
                        etag = etag,
                        lastModified = lastModified,
                        savedAt = now,
                        source = body,
                    )
                }
                val bytes = body.bytes()
                // Empty 2xx responses are not stored, because readers treat an empty body as a
                // miss.
                if (bytes.isEmpty()) return null
                val storedBytes = if (isUtf8Charset(encoding)) {
                    maybeInjectBaseHref(bytes, mimeType, url, finalUrl)
                } else {
                    bytes
                }
                val resource = CachedResource(
                    mimeType = mimeType,
                    encoding = encoding,
                    body = storedBytes,
                    etag = etag,
                    lastModified = lastModified,
                    savedAt = now,
                )
                write(context, url, resource)
                return resource
            }
        } catch (e: Throwable) {
            // Catching Throwable turns even errors raised while buffering the body into a null
            // result instead of an exception on the worker thread.
            Timber.tag(TAG).w(e, "fetchAndStore failed url=%s", url)
            null
        }
    }

    /** 媒體 body（圖片／影音）串流寫入磁碟，不整 body 載入記憶體 */
    private fun shouldStreamBodyToDisk(mime: String, url: String): Boolean {
        // HTML never streams, because it must be decoded for base injection, and image, video or
        // audio types always stream. Otherwise a media extension decides, or octet-stream on a
        // static-looking URL. E.g. octet-stream at /media/clip streams, while text/css at /a.css
        // does not.
        val m = mime.lowercase(Locale.US)
        if (m.contains("html")) return false
        if (m.startsWith("image/") || m.startsWith("video/") || m.startsWith("audio/")) return true
        val path = runCatching { Uri.parse(url).path }.getOrNull().orEmpty().substringBefore('?')
        val ext = path.substringAfterLast('.', "").lowercase(Locale.US)
        if (ext in MEDIA_EXTENSIONS) return true
        return m.contains("octet-stream") && looksLikeStaticOrMedia(url)
    }

    private fun writeStreamedBody(
        context: Context,
        url: String,
        mimeType: String,
        encoding: String?,
        etag: String?,
        lastModified: String?,
        savedAt: Long,
        source: okhttp3.ResponseBody,
    ): CachedResource? {
        // Returns null when the URL has no host, so nothing is read from the stream.
        val key = cacheKey(url) ?: return null
        val metaFile = metaFile(context, key)
        val bodyFile = bodyFile(context, key)
        val bodyParent = bodyFile.parentFile ?: return null
        bodyParent.mkdirs()
        metaFile.parentFile?.mkdirs()
        // Writes go to .part siblings first, so the final file names never hold half-written data.
        val partBody = File(bodyParent, "${bodyFile.name}.part")
        val partMeta = File(metaFile.parentFile, "${metaFile.name}.part")
        try {
            source.byteStream().use { input ->
                partBody.outputStream().buffered().use { output ->
                    input.copyTo(output)
                }
            }
            // An empty download is discarded, matching readers that treat empty bodies as misses.
            if (!partBody.isFile || partBody.length() <= 0L) {
                partBody.delete()
                return null
            }
            // The size is taken from the bytes on disk, not from any response header.
            val size = partBody.length()
            val meta = JSONObject()
                .put("key", key)
                .put("url", url)
                .put("mimeType", mimeType)
                .put("encoding", encoding ?: "")
                .put("etag", etag ?: "")
                .put("lastModified", lastModified ?: "")
                .put("savedAt", savedAt)
                .put("accessedAt", savedAt)
                .put("size", size)
                .toString()
            partMeta.writeText(meta)
            // The body is moved before the meta, so a new meta always finds its body; between the
            // two steps, a reader may pair the new body with the previous meta. If a rename fails,
            // a copy is used.
            if (!partBody.renameTo(bodyFile)) {
                partBody.copyTo(bodyFile, overwrite = true)
                partBody.delete()
            }
            // Taken under the lock so that a concurrent touchAccess cannot write the old meta back
            // over the new one.
            synchronized(metaLock) {
                if (!partMeta.renameTo(metaFile)) {
                    partMeta.copyTo(metaFile, overwrite = true)
                    partMeta.delete()
                }
            }
            // The new entry's size is included in this trimming pass.
            trimIfNeeded(context)
            // Returns an empty body; the data stays on disk for cachedBodyFile.
            return CachedResource(
                mimeType = mimeType,
                encoding = encoding,
                body = ByteArray(0),
                etag = etag,
                lastModified = lastModified,
                savedAt = savedAt,
            )
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "writeStreamedBody failed url=%s", url)
            partBody.delete()
            partMeta.delete()
            return null
        } finally {
            // Removes leftovers after a copy fallback or an early return.
            if (partBody.exists()) partBody.delete()
            if (partMeta.exists()) partMeta.delete()
        }
    }

    /**
     * Same validity rules as readByKey, but the body is never opened, which keeps it cheap for
     * large media; it still records an access.
     */
    private fun readMetaByKey(context: Context, key: String): CacheMeta? {
        return try {
            val metaFile = metaFile(context, key)
            val bodyFile = bodyFile(context, key)
            if (!metaFile.isFile || !bodyFile.isFile || bodyFile.length() <= 0L) return null
            val meta = JSONObject(metaFile.readText())
            touchAccess(context, key)
            CacheMeta(
                mimeType = meta.optString("mimeType").ifBlank { "application/octet-stream" },
                encoding = meta.optString("encoding").takeIf { it.isNotBlank() },
                etag = meta.optString("etag").takeIf { it.isNotBlank() },
                lastModified = meta.optString("lastModified").takeIf { it.isNotBlank() },
                size = meta.optLong("size", bodyFile.length()),
                savedAt = meta.optLong("savedAt", bodyFile.lastModified()),
            )
        } catch (e: Throwable) {
            Timber.tag(TAG).w(e, "readMeta failed key=%s", key)
            null
        }
    }

    private fun maybeInjectBaseHref(
        bytes: ByteArray,
        mime: String,
        requestUrl: String,
        finalUrl: String,
    ): ByteArray {
        if (!mime.contains("html", ignoreCase = true)) return bytes
        // The normalized request URL is used only when finalUrl has no scheme or host.
        val pageUrl = directoryHref(finalUrl)
            ?: directoryHref(SupportPageCache.normalizeSupportPageUrl(requestUrl))
            ?: return bytes
        // The bytes are decoded as UTF-8, which is why callers skip bodies declared in other
        // charsets.
        val html = runCatching { String(bytes, Charsets.UTF_8) }.getOrNull() ?: return bytes
        // Any existing base tag, even one inside a comment or script, prevents injection.
        if (BASE_TAG_REGEX.containsMatchIn(html)) return bytes
        val baseTag = "<base href=\"$pageUrl\">"
        val injected = when {
            // $0 re-emits the matched head tag with its attributes, so the base becomes head's
            // first child.
            HEAD_TAG_REGEX.containsMatchIn(html) ->
                HEAD_TAG_REGEX.replaceFirst(html, "\$0$baseTag")
            HTML_TAG_REGEX.containsMatchIn(html) ->
                HTML_TAG_REGEX.replaceFirst(html, "\$0<head>$baseTag</head>")
            else -> return bytes
        }
        Timber.tag(TAG).d("injected base href=%s for request=%s", pageUrl, requestUrl)
        return injected.toByteArray(Charsets.UTF_8)
    }

    private fun directoryHref(url: String): String? {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val scheme = uri.scheme ?: return null
        val host = uri.host ?: return null
        var path = uri.path.orEmpty()
        if (path.isBlank()) path = "/"
        if (!path.startsWith("/")) path = "/$path"
        if (!path.endsWith("/")) {
            val lastSegment = path.substringAfterLast('/')
            path = if (lastSegment.contains('.')) {
                val dir = path.substringBeforeLast('/')
                if (dir.isNotEmpty()) "$dir/" else "/"
            } else {
                "$path/"
            }
        }
        return "$scheme://$host$path"
    }

    /**
     * URLs without a host are silently not stored.
     */
    private fun write(context: Context, url: String, resource: CachedResource) {
        val key = cacheKey(url) ?: return
        writeByKey(context, key, url, resource)
    }

    /**
     * Uses the same .part-then-rename sequence as writeStreamedBody, but from memory; exceptions
     * are not caught here and reach the caller after the finally has cleaned up.
     */
    private fun writeByKey(
        context: Context,
        key: String,
        url: String,
        resource: CachedResource,
    ) {
        val metaFile = metaFile(context, key)
        val bodyFile = bodyFile(context, key)
        val bodyParent = bodyFile.parentFile ?: return
        bodyParent.mkdirs()
        metaFile.parentFile?.mkdirs()
        val partBody = File(bodyParent, "${bodyFile.name}.part")
        val partMeta = File(metaFile.parentFile, "${metaFile.name}.part")
        try {
            partBody.writeBytes(resource.body)
            // accessedAt starts at savedAt, so a fresh write counts as the most recent access for
            // LRU.
            val meta = JSONObject()
                .put("key", key)
                .put("url", url)
                .put("mimeType", resource.mimeType)
                .put("encoding", resource.encoding ?: "")
                .put("etag", resource.etag ?: "")
                .put("lastModified", resource.lastModified ?: "")
                .put("savedAt", resource.savedAt)
                .put("accessedAt", resource.savedAt)
                .put("size", resource.body.size.toLong())
                .toString()
            partMeta.writeText(meta)
            if (!partBody.renameTo(bodyFile)) {
                partBody.copyTo(bodyFile, overwrite = true)
                partBody.delete()
            }
            synchronized(metaLock) {
                if (!partMeta.renameTo(metaFile)) {
                    partMeta.copyTo(metaFile, overwrite = true)
                    partMeta.delete()
                }
            }
            trimIfNeeded(context)
        } finally {
            if (partBody.exists()) partBody.delete()
            if (partMeta.exists()) partMeta.delete()
        }
    }

    /**
     * Rewrites the meta through a .touch temp file; a missing meta file makes this a no-op.
     */
    private fun touchAccess(context: Context, key: String) {
        try {
            synchronized(metaLock) {
                val metaFile = metaFile(context, key)
                if (!metaFile.isFile) return
                // Re-reads the meta under the lock so a newer write is kept, then replaces the
                // whole file. Any failure is ignored, so eviction order may lag, but reads are unaffected.
                val meta = JSONObject(metaFile.readText())
                meta.put("accessedAt", System.currentTimeMillis())
                val tmp = File(metaFile.parentFile, "${metaFile.name}.touch")
                tmp.writeText(meta.toString())
                if (!tmp.renameTo(metaFile)) {
                    tmp.copyTo(metaFile, overwrite = true)
                    tmp.delete()
                }
            }
        } catch (_: Throwable) {
            // 保活標記失敗不影響使用
        }
    }

    /**
     * 超過 [MAX_BYTES] 時刪除 accessedAt 最舊（最久沒被顯示／讀取）的快取。
     */
    private fun trimIfNeeded(context: Context) {
        // Scans only .json metas, never .part or .touch temp files, and deletes the least recently
        // accessed pairs until the total is at or below MAX_BYTES. E.g. 320 MB held in 10 MB
        // entries loses its two oldest entries and ends at 300 MB.
        try {
            val entries = metaDir(context).listFiles()
                ?.filter { it.isFile && it.name.endsWith(".json") }
                ?.mapNotNull { metaFile ->
                    try {
                        val meta = JSONObject(metaFile.readText())
                        // accessedAt falls back to savedAt, then to the meta file's modification
                        // time.
                        val accessedAt = meta.optLong(
                            "accessedAt",
                            meta.optLong("savedAt", metaFile.lastModified()),
                        )
                        // A meta without a size counts as zero bytes; the key falls back to the
                        // file name without its .json suffix.
                        CacheEntry(
                            meta = metaFile,
                            accessedAt = accessedAt,
                            size = meta.optLong("size", 0L),
                            key = meta.optString("key").ifBlank { metaFile.name.removeSuffix(".json") },
                        )
                    } catch (_: Throwable) {
                        // Unreadable metas are skipped, so they are neither counted nor deleted.
                        null
                    }
                } ?: return

            var total = entries.sumOf { it.size }
            if (total <= MAX_BYTES) return

            val byStale = entries.sortedBy { it.accessedAt }
            for (entry in byStale) {
                if (total <= MAX_BYTES) break
                // The body is deleted before its meta, so an interruption leaves a meta without a
                // body, which readers treat as a miss.
                bodyFile(context, entry.key).delete()
                entry.meta.delete()
                total -= entry.size
                Timber.tag(TAG).d("LRU evict key=%s size=%d", entry.key, entry.size)
            }
        } catch (e: Throwable) {
            // A trimming failure is only logged and never fails the write that triggered it.
            Timber.tag(TAG).w(e, "trimIfNeeded failed")
        }
    }

    fun cacheKey(url: String): String? {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val host = uri.host ?: return null
        /** 快取鍵不含 scheme */
        val path = normalizePath(uri.path)
        /** 依 shouldIgnoreQueryForCache 決定是否納入排序後的 query */
        val query = if (shouldIgnoreQueryForCache(url)) {
            ""
        } else {
            // Sorting makes a=1&b=2 and b=2&a=1 the same key; empty pairs from && are dropped, but
            // repeated pairs are kept.
            uri.query
                ?.split('&')
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.sorted()
                ?.joinToString("&")
                .orEmpty()
        }
        val raw = buildString {
            append(host.lowercase(Locale.US))
            append(path)
            if (query.isNotEmpty()) {
                append('?')
                append(query)
            }
        }
        return sha256Hex(raw)
    }

    /**
     * 圖片／影音副檔名忽略 query；文件／字型副檔名保留 query；
     * 其餘看起來像靜態或媒體資源者忽略 query。
     */
    fun shouldIgnoreQueryForCache(url: String): Boolean {
        // A URL that fails to parse keeps its query. E.g. /a.png?v=1 drops it, /app.js?v=1 keeps
        // it, /media/123?w=200 drops it and /api/list?p=2 keeps it.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val path = uri.path.orEmpty().substringBefore('?')
        val ext = path.substringAfterLast('.', "").lowercase(Locale.US)
        if (ext in MEDIA_EXTENSIONS) return true
        if (ext in DOCUMENT_EXTENSIONS) return false
        return looksLikeStaticOrMedia(url) && ext !in DOCUMENT_EXTENSIONS
    }

    /**
     * An empty path becomes /, a leading slash is ensured, one trailing slash is removed except on
     * the root, and the result is lowercased.
     */
    private fun normalizePath(path: String?): String {
        var p = path.orEmpty()
        if (p.isBlank()) p = "/"
        if (!p.startsWith("/")) p = "/$p"
        if (p.length > 1 && p.endsWith("/")) p = p.dropLast(1)
        return p.lowercase(Locale.US)
    }

    /**
     * The header's type is used verbatim, keeping its case; otherwise Android's MimeTypeMap is
     * consulted, then the built-in table, then application/octet-stream.
     */
    private fun parseMime(contentType: String, url: String): String {
        val fromHeader = contentType.substringBefore(';').trim()
        if (fromHeader.isNotEmpty()) return fromHeader
        val ext = MimeTypeMap.getFileExtensionFromUrl(url.substringBefore('?'))?.lowercase(Locale.US).orEmpty()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: when (ext) {
            "html", "htm" -> "text/html"
            "css" -> "text/css"
            "js", "mjs" -> "application/javascript"
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "svg" -> "image/svg+xml"
            "mp4" -> "video/mp4"
            "webm" -> "video/webm"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            else -> "application/octet-stream"
        }
    }

    /**
     * 僅文字類資源填入 encoding；有 charset 沿用，無 charset 時文字／JSON／JavaScript／XML 預設 utf-8。
     * 圖片／影片／字型等二進位不帶 charset。
     */
    private fun parseCharset(contentType: String, mime: String): String? {
        // Binary types get null. text/html without a charset gets utf-8, charset="UTF-8" gives
        // UTF-8, an empty charset= falls back to utf-8, and application/x-foo without a charset
        // gets null.
        if (!shouldExposeEncoding(mime)) return null
        val lower = contentType.lowercase(Locale.US)
        val idx = lower.indexOf("charset=")
        if (idx < 0) {
            return if (mime.startsWith("text/") || mime.contains("json") ||
                mime.contains("javascript") || mime.contains("xml")
            ) "utf-8" else null
        }
        val value = contentType.substring(idx + "charset=".length)
        return value.substringBefore(';').trim().removeSurrounding("\"").ifBlank { "utf-8" }
    }

    /** 僅文字類 MIME 才給 encoding；圖片／影片／字型等二進位不帶 */
    private fun shouldExposeEncoding(mime: String): Boolean {
        // Works as a deny-list: any type not listed, including unknown application types, counts
        // as text.
        val m = mime.lowercase(Locale.US)
        return !(
            m.startsWith("image/") ||
                m.startsWith("font/") ||
                m.startsWith("audio/") ||
                m.startsWith("video/") ||
                m == "application/octet-stream" ||
                m == "application/pdf" ||
                m == "application/zip" ||
                m.startsWith("application/font")
            )
    }

    /**
     * A missing encoding counts as UTF-8; utf8, UTF-8 and Utf-8 all match.
     */
    private fun isUtf8Charset(encoding: String?): Boolean =
        encoding == null || encoding.replace("-", "").equals("utf8", ignoreCase = true)

    /**
     * Kept under filesDir rather than the cache directory, and every accessor recreates missing
     * directories on demand.
     */
    private fun rootDir(context: Context): File =
        File(context.filesDir, DIR_NAME).apply { mkdirs() }

    private fun metaDir(context: Context): File =
        File(rootDir(context), META_DIR).apply { mkdirs() }

    private fun bodyDir(context: Context): File =
        File(rootDir(context), BODY_DIR).apply { mkdirs() }

    /**
     * A meta file and its body are paired purely by their shared hex key name.
     */
    private fun metaFile(context: Context, key: String): File =
        File(metaDir(context), "$key.json")

    private fun bodyFile(context: Context, key: String): File =
        File(bodyDir(context), "$key.bin")

    /**
     * Each byte becomes two lowercase hex characters.
     */
    private fun sha256Hex(raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    data class CachedResource(
        val mimeType: String,
        val encoding: String?,
        val body: ByteArray,
        val etag: String?,
        val lastModified: String?,
        val savedAt: Long,
    ) {
        /**
         * Always answers 200 OK with a wildcard CORS header and a one-day Cache-Control, even for
         * HEAD requests; an encoding is passed only when it is non-blank and the type is textual.
         */
        fun toWebResourceResponse(): WebResourceResponse {
            val mime = mimeType.ifBlank { "application/octet-stream" }
            val enc = encoding.takeIf { !it.isNullOrBlank() && shouldExposeEncoding(mime) }
            val headers = mapOf(
                "Access-Control-Allow-Origin" to "*",
                "Cache-Control" to "public, max-age=86400",
            )
            return WebResourceResponse(
                mime,
                enc,
                200,
                "OK",
                headers,
                body.inputStream(),
            )
        }
    }

    /**
     * Any "<base" followed by whitespace counts as an existing base tag; the head and html
     * patterns match the full opening tag, so $0 can keep it intact.
     */
    private val BASE_TAG_REGEX = Regex("<base\\s", RegexOption.IGNORE_CASE)
    private val HEAD_TAG_REGEX = Regex("<head([^>]*)>", RegexOption.IGNORE_CASE)
    private val HTML_TAG_REGEX = Regex("<html([^>]*)>", RegexOption.IGNORE_CASE)
}
