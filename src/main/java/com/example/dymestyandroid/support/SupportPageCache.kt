/*
 * Caches help-center pages on the device so that a WebView's request interception can serve them
 * from disk, and fetches them over OkHttp when needed. intercept reads the cached copy first.
 * Depending on the current ServeMode, it then returns that copy or calls fetchAndStore, which
 * sends conditional headers, injects a base tag into HTML, writes the body and metadata files, and
 * trims the store. Each URL maps to a SHA-256 key built from the lowercased host, the normalized
 * path and the sorted query; the key names a .bin body under body/ and a .json record under meta/.
 * Reads and 304 replies update accessedAt, and trimming uses it to evict the least recently used
 * entries once the recorded sizes exceed 80 MB. Background fetches run on a two-thread pool, and a
 * shared key set keeps at most one queued fetch per page.
 */
package com.example.dymestyandroid.support

import com.example.dymestyandroid.config.ApiConfig
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.utils.NetworkUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

/**
 * 帮助中心文档页面本地缓存。
 */
object SupportPageCache {
    private const val TAG = "SupportPageCache"
    /**
     * Re-derived from ApiConfig.BASE_URL on every read, so host matching follows the current base
     * URL rather than a value fixed at startup.
     */
    val SUPPORT_HOST: String get() = java.net.URI(ApiConfig.BASE_URL).host
    private const val DIR_NAME = "support_page_cache"
    private const val META_DIR = "meta"
    private const val BODY_DIR = "body"
    private const val MAX_BYTES = 80L * 1024 * 1024 // 80MB LRU

    /**
     * Resolved through ApiProvider on each use rather than stored here.
     */
    private val client: OkHttpClient
        get() = ApiProvider.downloadClient

    /**
     * Holds the cache keys of pages queued or running in the background pool; add returning false
     * is what blocks a second fetch of the same page.
     */
    private val inFlightKeys = ConcurrentHashMap.newKeySet<String>()

    /**
     * Two daemon threads, so queued page fetches never keep the process alive.
     */
    private val backgroundExecutor: ExecutorService = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "SupportPageCache-bg").apply { isDaemon = true }
    }

    /**
     * shouldInterceptRequest 请求源。
     * - LOCAL_FIRST：有缓存直接返回，不发起网络
     * - 无缓存：阻塞拉取一次并写入，再交给 WebView
     * - NETWORK_FIRST：在线先拉最新，失败才 fallback 本地
     */
    enum class ServeMode { LOCAL_FIRST, NETWORK_FIRST }

    /**
     * The atomic holder lets a mode set on one thread be seen by interception calls on WebView
     * threads; the default serves local copies first.
     */
    private val serveModeRef = AtomicReference(ServeMode.LOCAL_FIRST)

    var serveMode: ServeMode
        get() = serveModeRef.get()
        set(value) {
            serveModeRef.set(value)
            Timber.tag(TAG).d("serveMode=%s", value)
        }

    /**
     * Paths are compared after normalizePath, which lowercases them and strips a trailing slash,
     * and matched by prefix, so /faq also admits /faq/x and /faqs.
     */
    private val CACHEABLE_PATH_PREFIXES = listOf(
        "/faq",
        "/user-guide",
        "/guide",
        "/explanation",
        "/agreement",
        "/privacy",
    )

    /**
     * Represents one cached response: the in-memory form of a disk record and what fetchAndStore
     * returns; savedAt is in epoch milliseconds.
     */
    data class CachedResource(
        val mimeType: String,
        val encoding: String?,
        val body: ByteArray,
        val etag: String?,
        val lastModified: String?,
        val savedAt: Long,
    ) {
        // Always reports 200 OK with a wildcard CORS header and a one-day cache header. The
        // charset is passed only when it is non-blank and the MIME type is textual per
        // shouldExposeEncoding, so for example image/png never gets one.
        fun toWebResourceResponse(): WebResourceResponse {
            val safeMime = mimeType.ifBlank { "application/octet-stream" }
            val safeEncoding = encoding
                ?.takeIf { it.isNotBlank() && shouldExposeEncoding(safeMime) }
            return WebResourceResponse(
                safeMime,
                safeEncoding,
                200,
                "OK",
                mapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Cache-Control" to "public, max-age=86400",
                ),
                ByteArrayInputStream(body),
            )
        }
    }

    fun isSupportHost(url: String?): Boolean {
        // A null or unparsable URL yields an empty host before matching.
        val host = runCatching { Uri.parse(url).host }.getOrNull().orEmpty()
        return matchesSupportHost(host)
    }

    private fun matchesSupportHost(host: String): Boolean {
        // The trailing dot is dropped, so "Help.Example.com." matches a base of help.example.com;
        // subdomains match through the dot-prefixed suffix, while badexample.com does not match
        // example.com.
        val h = host.lowercase(Locale.US).trimEnd('.')
        val base = SUPPORT_HOST.lowercase(Locale.US)
        return h == base || h.endsWith(".$base")
    }

    fun isCacheableSupportUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val host = uri.host.orEmpty()
        if (!matchesSupportHost(host)) return false
        val scheme = uri.scheme?.lowercase(Locale.US)
        // Only http and https are cacheable; other schemes return false even on a matching host.
        if (scheme != "http" && scheme != "https") return false
        val path = normalizePath(uri.path)
        return CACHEABLE_PATH_PREFIXES.any { path.startsWith(it) }
    }

    /**
     * Reads the whole body from disk just to test for presence, and that read also updates
     * accessedAt as a side effect.
     */
    fun hasMainDocumentCache(context: Context, url: String): Boolean {
        if (!isCacheableSupportUrl(url)) return false
        return read(context, url) != null
    }

    fun read(context: Context, url: String): CachedResource? {
        // If no key can be derived, the result is a plain miss rather than an error.
        val key = cacheKey(url) ?: return null
        return runCatching {
            val metaFile = metaFile(context, key)
            val bodyFile = bodyFile(context, key)
            // This return leaves read directly with null, so a missing or empty body is a silent
            // miss with no warning log.
            if (!metaFile.isFile || !bodyFile.isFile || bodyFile.length() <= 0L) return null
            val meta = JSONObject(metaFile.readText())
            val body = bodyFile.readBytes()
            if (body.isEmpty()) return null
            // Updates accessedAt using the JSON already parsed here, so each hit moves the entry
            // to the recent end of the LRU order.
            touchAccess(context, key, meta)
            // Blank stored strings become null, mirroring write, which stores a missing etag,
            // encoding or lastModified as an empty string; a record without savedAt falls back to
            // the body file's modification time.
            CachedResource(
                mimeType = meta.optString("mimeType").ifBlank { "application/octet-stream" },
                encoding = meta.optString("encoding").ifBlank { null },
                body = body,
                etag = meta.optString("etag").ifBlank { null },
                lastModified = meta.optString("lastModified").ifBlank { null },
                savedAt = meta.optLong("savedAt", bodyFile.lastModified()),
            )
        }.onFailure { t ->
            Timber.tag(TAG).w(t, "read failed key=%s", cacheKey(url))
        }.getOrNull()
    }

    /**
     * shouldInterceptRequest 主入口，按 [serveMode] 决定先读本地还是先拉网络。
     */
    fun intercept(
        context: Context,
        requestUrl: String,
        isOnline: Boolean = NetworkUtils.isNetworkAvailable(context),
    ): WebResourceResponse? {
        // Returning null lets the WebView load the request itself, which happens for every
        // non-cacheable URL.
        if (!isCacheableSupportUrl(requestUrl)) return null
        val mode = serveModeRef.get()
        // The read happens before branching, so NETWORK_FIRST still has the stored copy for the
        // conditional headers and as a fallback.
        val cached = read(context, requestUrl)
        when (mode) {
            ServeMode.LOCAL_FIRST -> {
                if (cached != null) {
                    Timber.tag(TAG).d("intercept LOCAL hit: %s", requestUrl)
                    // On a hit, a base tag is added on the fly if missing, without touching the
                    // disk copy.
                    return ensureHtmlBaseForRequest(cached, requestUrl).toWebResourceResponse()
                }
                if (!isOnline) {
                    Timber.tag(TAG).d("intercept LOCAL miss offline: %s", requestUrl)
                    return null
                }
                // Passing existing = null sends no validators, and the synchronous OkHttp call
                // blocks this interception thread until the fetch finishes or fails.
                val fetched = fetchAndStore(context, requestUrl, existing = null)
                if (fetched != null) {
                    Timber.tag(TAG).d("intercept LOCAL miss fetch ok: %s", requestUrl)
                    // A freshly fetched resource already carries the injected base, so no second
                    // patch is applied.
                    return fetched.toWebResourceResponse()
                }
                Timber.tag(TAG).w("intercept LOCAL miss fetch fail: %s", requestUrl)
                return null
            }
            ServeMode.NETWORK_FIRST -> {
                if (isOnline) {
                    // When a cached copy exists and the server answers 304, that same copy comes
                    // back without a new write.
                    val fetched = fetchAndStore(context, requestUrl, existing = cached)
                    if (fetched != null) {
                        Timber.tag(TAG).d("intercept NETWORK ok: %s", requestUrl)
                        return fetched.toWebResourceResponse()
                    }
                    Timber.tag(TAG).w("intercept NETWORK fail, fallback cache: %s", requestUrl)
                }
                // When offline or after a failed fetch, the stale copy is served if present; with
                // neither, null hands the request back to the WebView.
                return cached?.let { ensureHtmlBaseForRequest(it, requestUrl).toWebResourceResponse() }
            }
        }
    }

    /**
     * 缓存文档可能在拉取时未注入 base，这里只改副本，不覆写磁盘缓存。
     */
    private fun ensureHtmlBaseForRequest(
        cached: CachedResource,
        requestUrl: String,
    ): CachedResource {
        // Non-HTML resources such as CSS or images pass through unchanged.
        if (!cached.mimeType.contains("html", ignoreCase = true)) return cached
        val canonical = normalizeSupportPageUrl(requestUrl)
        val patched = maybeInjectBaseHref(
            bytes = cached.body,
            mime = cached.mimeType,
            requestUrl = requestUrl,
            finalUrl = canonical,
        )
        // maybeInjectBaseHref returns the same array when it skips, for example when a base tag
        // already exists, so the original object is reused instead of copied.
        if (patched.contentEquals(cached.body)) return cached
        return cached.copy(body = patched)
    }

    /** 后台拉取一个 support 页（有缓存时带 ETag／Last-Modified 条件请求）；同一页同时只排一次。 */
    fun scheduleBackgroundFetch(context: Context, url: String) {
        if (!isCacheableSupportUrl(url)) return
        // refreshMainDocument repeats these checks on the worker thread; here they only avoid
        // queueing a task.
        if (!NetworkUtils.isNetworkAvailable(context)) return
        val key = cacheKey(url) ?: return
        // The key is removed in finally, so a failed fetch can be queued again later.
        if (!inFlightKeys.add(key)) return
        // The application context is captured so the queued task does not hold on to an Activity.
        val appContext = context.applicationContext
        backgroundExecutor.execute {
            try {
                // The changed flag is ignored here; only the write to disk matters.
                refreshMainDocument(appContext, url)
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "bg fetch failed url=%s", url)
            } finally {
                inFlightKeys.remove(key)
            }
        }
    }

    /** 预拉取页面内的子链接：只排可缓存、尚未缓存的 support 页，按出现顺序去重。 */
    fun schedulePrefetchLinks(context: Context, urls: List<String>) {
        val appContext = context.applicationContext
        // Each URL is normalized first, then distinct drops repeats in first-seen order, and pages
        // already on disk are skipped before scheduling.
        urls.asSequence()
            .map { normalizeSupportPageUrl(it) }
            .filter { isCacheableSupportUrl(it) }
            .distinct()
            .filter { !hasMainDocumentCache(appContext, it) }
            .forEach { scheduleBackgroundFetch(appContext, it) }
    }

    /** 后台刷新主文档，返回内容是否有变化。 */
    fun refreshMainDocument(context: Context, url: String): Boolean {
        if (!isCacheableSupportUrl(url)) return false
        if (!NetworkUtils.isNetworkAvailable(context)) return false
        val existing = read(context, url)
        val fetched = fetchAndStore(context, url, existing) ?: return false
        // A first-time fetch counts as a change.
        if (existing == null) return true
        // On a 304, fetchAndStore returns the existing object itself, so both comparisons are
        // equal and the result is false; a 200 with identical bytes and ETag also reports no
        // change.
        val changed = !existing.body.contentEquals(fetched.body) ||
            existing.etag != fetched.etag
        Timber.tag(TAG).d("refreshMainDocument changed=%s url=%s", changed, url)
        return changed
    }

    private fun fetchAndStore(
        context: Context,
        url: String,
        existing: CachedResource?,
    ): CachedResource? {
        return runCatching {
            // Validators from the cached copy make the request conditional, so an unchanged page
            // can come back as a 304 with no body.
            val request = Request.Builder()
                .url(url)
                .get()
                .apply {
                    existing?.etag?.let { header("If-None-Match", it) }
                    existing?.lastModified?.let { header("If-Modified-Since", it) }
                }
                .build()
            client.newCall(request).execute().use { response ->
                if (response.code == 304 && existing != null) {
                    val key = cacheKey(url)!!
                    // Passing null meta makes touchAccess reread the record from disk before
                    // updating accessedAt.
                    touchAccess(context, key, meta = null)
                    return@runCatching existing
                }
                if (!response.isSuccessful) {
                    Timber.tag(TAG).w("fetch HTTP %d url=%s", response.code, url)
                    return@runCatching null
                }
                // A missing or empty body counts as failure, matching read's rule that zero-length
                // entries are never served.
                val bytes = response.body?.bytes() ?: return@runCatching null
                if (bytes.isEmpty()) return@runCatching null
                val contentType = response.header("Content-Type") ?: ""
                // Without a Content-Type header, the MIME type is derived from the URL's
                // extension.
                val mime = parseMime(contentType, url)
                val encoding = parseCharset(contentType, mime)
                // response.request is the last request OkHttp sent, so after a followed redirect
                // the base is built from the address the page actually came from.
                val finalUrl = response.request.url.toString()
                val body = maybeInjectBaseHref(
                    bytes = bytes,
                    mime = mime,
                    requestUrl = url,
                    finalUrl = finalUrl,
                )
                val resource = CachedResource(
                    mimeType = mime,
                    encoding = encoding,
                    body = body,
                    etag = response.header("ETag"),
                    lastModified = response.header("Last-Modified"),
                    savedAt = System.currentTimeMillis(),
                )
                // The entry is stored under the request URL's key, not the final URL's, so the
                // next lookup by the same URL finds it.
                write(context, url, resource)
                resource
            }
        }.onFailure { t ->
            Timber.tag(TAG).w(t, "fetchAndStore failed url=%s", url)
        }.getOrNull()
    }

    /**
     * 注入 `<base href="…/">`，让页面内相对资源按所在目录解析。
     * 幂等：已有 base 则跳过。优先用最终 URL 的目录，失败时退回规范化后的请求 URL。
     */
    private fun maybeInjectBaseHref(
        bytes: ByteArray,
        mime: String,
        requestUrl: String,
        finalUrl: String,
    ): ByteArray {
        if (!mime.contains("html", ignoreCase = true)) return bytes
        val baseUrl = directoryHref(finalUrl) ?: directoryHref(normalizeSupportPageUrl(requestUrl)) ?: return bytes
        // The text is decoded as UTF-8, and the patched result is encoded back as UTF-8.
        val html = runCatching { bytes.toString(Charsets.UTF_8) }.getOrNull() ?: return bytes
        // Any existing <base element, matched case-insensitively, makes this a no-op, which keeps
        // repeated calls from ensureHtmlBaseForRequest idempotent.
        if (BASE_TAG_REGEX.containsMatchIn(html)) return bytes
        val baseTag = "<base href=\"$baseUrl\">"
        val patched = when {
            // $0 keeps the matched opening tag, so the base lands right after <head ...>. With no
            // head but an <html> tag, a new head is created; with neither tag, the bytes are
            // returned untouched.
            HEAD_TAG_REGEX.containsMatchIn(html) -> HEAD_TAG_REGEX.replaceFirst(html, "\$0$baseTag")
            HTML_TAG_REGEX.containsMatchIn(html) -> HTML_TAG_REGEX.replaceFirst(html, "\$0<head>$baseTag</head>")
            else -> return bytes
        }
        Timber.tag(TAG).d("injected base href=%s for request=%s final=%s", baseUrl, requestUrl, finalUrl)
        return patched.toByteArray(Charsets.UTF_8)
    }

    /**
     * These are declared after the function that uses them, but object initialization runs before
     * any member call, so they are set in time.
     */
    private val BASE_TAG_REGEX = Regex("<base\\s", RegexOption.IGNORE_CASE)
    private val HEAD_TAG_REGEX = Regex("<head([^>]*)>", RegexOption.IGNORE_CASE)
    private val HTML_TAG_REGEX = Regex("<html([^>]*)>", RegexOption.IGNORE_CASE)

    /**
     * Only the scheme, host and path are kept; the query and fragment are dropped.
     */
    private fun directoryHref(url: String): String? {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val scheme = uri.scheme ?: return null
        val host = uri.host ?: return null
        var path = uri.path.orEmpty().ifBlank { "/" }
        if (!path.startsWith("/")) path = "/$path"
        if (!path.endsWith("/")) {
            // A last segment containing a dot is treated as a file and removed, for example
            // /faq/page.html becomes /faq/ and /x.html becomes /; otherwise a slash is appended.
            path = if (path.substringAfterLast('/').contains('.')) {
                path.substringBeforeLast('/').let { if (it.isEmpty()) "/" else "$it/" }
            } else {
                "$path/"
            }
        }
        return "$scheme://$host$path"
    }

    private fun write(context: Context, url: String, resource: CachedResource) {
        val key = cacheKey(url) ?: return
        val metaFile = metaFile(context, key)
        val bodyFile = bodyFile(context, key)
        val bodyParent = bodyFile.parentFile ?: return
        bodyParent.mkdirs()
        metaFile.parentFile?.mkdirs()
        // Body and metadata go to .part files first and are then renamed over the final names, so
        // when the rename succeeds a reader never sees a half-written file.
        val bodyTmp = File(bodyParent, "${bodyFile.name}.part")
        val metaTmp = File(metaFile.parentFile, "${metaFile.name}.part")
        try {
            bodyTmp.writeBytes(resource.body)
            val meta = JSONObject().apply {
                put("key", key)
                put("url", url)
                put("mimeType", resource.mimeType)
                put("encoding", resource.encoding.orEmpty())
                put("etag", resource.etag.orEmpty())
                put("lastModified", resource.lastModified.orEmpty())
                put("savedAt", resource.savedAt)
                // accessedAt starts at savedAt, so a fresh entry counts as recently used when
                // trimming.
                put("accessedAt", resource.savedAt)
                // size records the body byte count that trimIfNeeded sums.
                put("size", resource.body.size.toLong())
            }
            metaTmp.writeText(meta.toString())
            // If the rename fails, the temporary file is copied over the target and then deleted.
            if (!bodyTmp.renameTo(bodyFile)) {
                bodyTmp.copyTo(bodyFile, overwrite = true)
                bodyTmp.delete()
            }
            if (!metaTmp.renameTo(metaFile)) {
                metaTmp.copyTo(metaFile, overwrite = true)
                metaTmp.delete()
            }
            // Trimming runs after each successful write; the new entry is counted and, having the
            // newest accessedAt, is evicted last.
            trimIfNeeded(context)
        } finally {
            // finally removes leftover .part files when a write or copy threw; the exception still
            // propagates to fetchAndStore's runCatching.
            if (bodyTmp.exists()) bodyTmp.delete()
            if (metaTmp.exists()) metaTmp.delete()
        }
    }

    private fun touchAccess(context: Context, key: String, meta: JSONObject?) {
        runCatching {
            val metaFile = metaFile(context, key)
            // This return leaves touchAccess; a missing record means there is nothing to update,
            // and any IO or JSON error is swallowed.
            if (!metaFile.isFile) return
            // read passes its already parsed JSON to avoid a second parse; the 304 path passes
            // null, so the file is reread.
            val obj = meta ?: JSONObject(metaFile.readText())
            obj.put("accessedAt", System.currentTimeMillis())
            metaFile.writeText(obj.toString())
        }
    }

    private fun trimIfNeeded(context: Context) {
        runCatching {
            data class Entry(
                val meta: File,
                val accessedAt: Long,
                val size: Long,
                val key: String,
            )

            val root = metaDir(context)
            // Entries are built from the meta records only.
            val metas = root.listFiles()?.filter { it.isFile && it.name.endsWith(".json") }
                ?: return
            var total = 0L
            val entries = metas.mapNotNull { file ->
                runCatching {
                    val json = JSONObject(file.readText())
                    Entry(
                        meta = file,
                        accessedAt = json.optLong("accessedAt", json.optLong("savedAt", file.lastModified())),
                        size = json.optLong("size", 0L),
                        key = json.optString("key").ifBlank { file.name.removeSuffix(".json") },
                    )
                }.getOrNull()
            }
            entries.forEach { total += it.size }
            // For example, entries of 40, 30 and 20 MB total 90 MB; if the 20 MB entry is the
            // oldest, deleting it leaves 70 MB and the loop stops.
            if (total <= MAX_BYTES) return
            // 按最近访问时间从旧到新淘汰，直到总大小不超过上限
            entries.sortedBy { it.accessedAt }.forEach { entry ->
                if (total <= MAX_BYTES) return
                bodyFile(context, entry.key).delete()
                entry.meta.delete()
                total -= entry.size
                Timber.tag(TAG).d("LRU evict key=%s size=%d", entry.key, entry.size)
            }
        }.onFailure {
            Timber.tag(TAG).w(it, "trimIfNeeded failed")
        }
    }

    fun cacheKey(url: String): String? {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val host = uri.host?.lowercase(Locale.US) ?: return null
        val path = normalizePath(uri.path)
        val query = uri.query?.let { raw ->
            raw.split('&')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .sorted()
                .joinToString("&")
        }.orEmpty()
        val raw = buildString {
            append(host)
            append(path)
            if (query.isNotEmpty()) {
                append('?')
                append(query)
            }
        }
        // Hashing gives a fixed 64-character hex string usable as a file name.
        return sha256Hex(raw)
    }

    /**
     * 规范化帮助中心 URL：保证文档页 URL 带末尾 `/`。
     */
    fun normalizeSupportPageUrl(url: String): String {
        if (!isCacheableSupportUrl(url)) return url
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        var path = uri.path?.ifBlank { "/" } ?: "/"
        if (path.endsWith("/")) return url
        val lastSegment = path.substringAfterLast('/')
        if (lastSegment.contains('.')) return url
        path = "$path/"
        return uri.buildUpon().path(path).build().toString()
    }

    private fun normalizePath(path: String?): String {
        // For example, null or blank becomes /, and FAQ/Items/ becomes /faq/items; the root /
        // keeps its slash.
        var p = path.orEmpty().ifBlank { "/" }
        if (!p.startsWith("/")) p = "/$p"
        if (p.length > 1 && p.endsWith("/")) {
            p = p.dropLast(1)
        }
        return p.lowercase(Locale.US)
    }

    private fun parseMime(contentType: String, url: String): String {
        val mime = contentType.substringBefore(';').trim()
        if (mime.isNotEmpty()) return mime
        // The query is cut off before the extension lookup; Android's MimeTypeMap is tried first,
        // and the table below only covers extensions it does not know.
        val ext = MimeTypeMap.getFileExtensionFromUrl(url.substringBefore('?'))
            ?.lowercase(Locale.US)
            .orEmpty()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: when (ext) {
                "html", "htm" -> "text/html"
                "css" -> "text/css"
                "js" -> "application/javascript"
                "json" -> "application/json"
                "woff" -> "font/woff"
                "woff2" -> "font/woff2"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "webp" -> "image/webp"
                "svg" -> "image/svg+xml"
                else -> "application/octet-stream"
            }
    }

    private fun parseCharset(contentType: String, mime: String): String? {
        if (!shouldExposeEncoding(mime)) return null
        val lower = contentType.lowercase(Locale.US)
        // The search uses a lowercased copy but slices the original, so the value keeps its case;
        // an empty value falls back to utf-8.
        val idx = lower.indexOf("charset=")
        if (idx >= 0) {
            val raw = contentType.substring(idx + "charset=".length)
                .substringBefore(';')
                .trim()
                .removeSurrounding("\"")
            return raw.ifBlank { "utf-8" }
        }
        // Text-like types with no declared charset default to utf-8, for example text/css.
        if (mime.startsWith("text/") || mime.contains("json") || mime.contains("javascript") || mime.contains("xml")) {
            return "utf-8"
        }
        return null
    }

    /**
     * 仅对文本类资源暴露 encoding。
     */
    private fun shouldExposeEncoding(mime: String): Boolean {
        val m = mime.lowercase(Locale.US)
        if (m.startsWith("image/")) return false
        if (m.startsWith("font/")) return false
        if (m.startsWith("audio/") || m.startsWith("video/")) return false
        if (m == "application/octet-stream" || m == "application/pdf") return false
        if (m == "application/zip" || m.startsWith("application/font")) return false
        return true
    }

    /**
     * Each directory accessor calls mkdirs on every use, so deleted directories are recreated;
     * everything lives under the app's private filesDir.
     */
    private fun rootDir(context: Context): File =
        File(context.filesDir, DIR_NAME).apply { mkdirs() }

    private fun metaDir(context: Context): File =
        File(rootDir(context), META_DIR).apply { mkdirs() }

    private fun bodyDir(context: Context): File =
        File(rootDir(context), BODY_DIR).apply { mkdirs() }

    private fun metaFile(context: Context, key: String): File =
        File(metaDir(context), "$key.json")

    private fun bodyFile(context: Context, key: String): File =
        File(bodyDir(context), "$key.bin")

    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, with negative bytes formatted as their
        // unsigned value, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
