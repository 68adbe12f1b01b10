/*
 * Serves user-guide categories, article lists and article details from JSON POST endpoints,
 * keeping each raw response in UserGuidePageCache under its path and request-body string. The load
 * functions return flows that emit a cached value first when one parses, then a network value when
 * online. Every request body comes from baseBody, so loaders, hasCached checks and prefetchers
 * build the same cache keys. Background helpers fill that cache ahead of time, and the detail
 * helpers also hand media URLs to the page cache for prefetching.
 */
package com.example.dymestyandroid.support

import com.example.dymestyandroid.config.ApiConfig
import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.utils.NetworkUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber

object UserGuideRepository {

    private const val TAG = "UserGuideRepository"
    private const val PATH_CATEGORIES = "/api/user-guide/categories"
    private const val PATH_LIST = "/api/user-guide/list"
    private const val PATH_DETAIL = "/api/user-guide/detail"
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    private val gson = Gson()
    private val categoriesType = object : TypeToken<ApiResponse<List<UserGuideCategory>>>() {}.type
    private val listType = object : TypeToken<ApiResponse<List<UserGuideListItem>>>() {}.type
    private val detailType = object : TypeToken<ApiResponse<UserGuideDetailDto>>() {}.type

    /**
     * fromCache is true when value was parsed from a stored response, so one collection can yield
     * a cached result followed by a network one.
     */
    data class CacheFreshResult<T>(
        val value: T,
        val fromCache: Boolean
    )

    fun loadCategories(context: Context, lang: String): Flow<CacheFreshResult<List<UserGuideCategory>>> {
        val requestJson = baseBody(lang).toString()
        return cacheThenNetwork(
            context = context,
            path = PATH_CATEGORIES,
            requestJson = requestJson,
            parse = { json -> parseListData(json, categoriesType) }
        )
    }

    fun loadList(
        context: Context,
        lang: String,
        categoryId: Long? = null,
        keyword: String? = null
    ): Flow<CacheFreshResult<List<UserGuideListItem>>> {
        val body = baseBody(lang)
        // A null, zero or negative categoryId is left out, so such calls share the cache entry of
        // the unfiltered list.
        if (categoryId != null && categoryId > 0L) body.put("categoryId", categoryId)
        // The keyword is trimmed and dropped when blank, so null, "" and "  " all give the same
        // body and cache key.
        val kw = keyword?.trim().orEmpty()
        if (kw.isNotEmpty()) body.put("keyword", kw)
        val requestJson = body.toString()
        return cacheThenNetwork(
            context = context,
            path = PATH_LIST,
            requestJson = requestJson,
            parse = { json -> parseListData(json, listType) }
        )
    }

    fun loadDetail(
        context: Context,
        id: Long,
        lang: String
    ): Flow<CacheFreshResult<UserGuideDetailUi>> {
        val requestJson = baseBody(lang).put("id", id).toString()
        return cacheThenNetwork(
            context = context,
            path = PATH_DETAIL,
            requestJson = requestJson,
            parse = { json ->
                val dto = parseDetailData(json) ?: throw IllegalStateException("empty detail")
                UserGuideDetailMapper.toUi(dto)
            }
        )
    }

    fun hasCachedDetail(context: Context, id: Long, lang: String): Boolean {
        val requestJson = baseBody(lang).put("id", id).toString()
        return UserGuidePageCache.getApi(context, PATH_DETAIL, requestJson) != null
    }

    /**
     * Builds the body without any keyword, so it only finds cached lists that were loaded without
     * a search term.
     */
    fun hasCachedList(context: Context, lang: String, categoryId: Long? = null): Boolean {
        val body = baseBody(lang)
        if (categoryId != null && categoryId > 0L) body.put("categoryId", categoryId)
        return UserGuidePageCache.getApi(context, PATH_LIST, body.toString()) != null
    }

    fun hasCachedCategories(context: Context, lang: String): Boolean {
        val requestJson = baseBody(lang).toString()
        return UserGuidePageCache.getApi(context, PATH_CATEGORIES, requestJson) != null
    }

    private fun baseBody(lang: String): JSONObject {
        return JSONObject()
            .put("lang", UserGuideUrls.normalizeLang(lang))
            .put("platform", "ANDROID")
    }

    /** 先发出缓存结果（如有），联网时再发出网络结果 */
    private fun <T> cacheThenNetwork(
        context: Context,
        path: String,
        requestJson: String,
        parse: (String) -> T
    ): Flow<CacheFreshResult<T>> = flow {
        val appCtx = context.applicationContext
        var emittedCache = false
        val cached = UserGuidePageCache.getApi(appCtx, path, requestJson)
        // A cached body that fails to parse is logged and ignored, and control falls through to
        // the network path as if there were no cache.
        if (!cached.isNullOrBlank()) {
            runCatching { parse(cached) }
                .onSuccess {
                    emit(CacheFreshResult(it, fromCache = true))
                    emittedCache = true
                }
                .onFailure { Timber.tag(TAG).w(it, "%s", "cache parse failed path=$path") }
        }
        // When offline, the flow fails only if nothing was emitted; otherwise it ends with the
        // cached value alone.
        if (!NetworkUtils.isNetworkAvailable(appCtx)) {
            if (!emittedCache) throw IllegalStateException("offline_no_cache")
            return@flow
        }
        val raw = fetchRaw(path, requestJson)
        // Parsing before putApi means only responses with code 200 are stored. A network failure
        // here surfaces after any cached emission, so collectors may see a value and then an
        // error.
        val fresh = parse(raw)
        UserGuidePageCache.putApi(appCtx, path, requestJson, raw)
        emit(CacheFreshResult(fresh, fromCache = false))
    }.flowOn(Dispatchers.IO)

    private fun fetchRaw(path: String, requestJson: String): String {
        val url = "${ApiConfig.BASE_URL}$path"
        val req = Request.Builder()
            .url(url)
            .post(requestJson.toRequestBody(JSON_MEDIA))
            .header("Content-Type", "application/json")
            .build()
        // execute() blocks the thread, and use closes the response on every path. A non-2xx status
        // or a blank body becomes an IllegalStateException.
        return ApiProvider.downloadClient.newCall(req).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code} path=$path")
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) throw IllegalStateException("empty body path=$path")
            body
        }
    }

    private fun <T> parseListData(json: String, type: Type): List<T> {
        // T is erased at runtime, so the TypeToken passed as type decides the element class Gson
        // builds.
        val parsed: ApiResponse<List<T>> = gson.fromJson(json, type)
            ?: throw IllegalStateException("null response")
        // The code field inside the JSON body must be 200, whatever the HTTP status. A blank
        // message is replaced by the code, for example "code=500".
        if (parsed.code != 200) {
            throw IllegalStateException(parsed.message.ifBlank { "code=${parsed.code}" })
        }
        return parsed.data ?: emptyList()
    }

    /**
     * Returns null data as is and leaves the caller to decide whether that is an error.
     */
    private fun parseDetailData(json: String): UserGuideDetailDto? {
        val parsed: ApiResponse<UserGuideDetailDto> = gson.fromJson(json, detailType)
            ?: throw IllegalStateException("null response")
        if (parsed.code != 200) {
            throw IllegalStateException(parsed.message.ifBlank { "code=${parsed.code}" })
        }
        return parsed.data
    }

    suspend fun prefetchListBundle(context: Context, lang: String): Unit = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        // Does nothing when offline. The two blocks below run in sequence, and a failure in the
        // first does not stop the second.
        if (!NetworkUtils.isNetworkAvailable(appCtx)) return@withContext
        val l = UserGuideUrls.normalizeLang(lang)
        runCatching {
            val rb = baseBody(l).toString()
            fetchRaw(PATH_CATEGORIES, rb).let { raw ->
                parseListData<UserGuideCategory>(raw, categoriesType)
                UserGuidePageCache.putApi(appCtx, PATH_CATEGORIES, rb, raw)
            }
        }.onFailure { Timber.tag(TAG).w(it, "%s", "prefetch categories failed") }
        runCatching {
            val rb = baseBody(l).toString()
            fetchRaw(PATH_LIST, rb).let { raw ->
                parseListData<UserGuideListItem>(raw, listType)
                UserGuidePageCache.putApi(appCtx, PATH_LIST, rb, raw)
            }
        }.onFailure { Timber.tag(TAG).w(it, "%s", "prefetch list failed") }
    }

    /**
     * Always returns a successful Result, because failures, including the offline-and-no-cache
     * case, are caught and logged inside runCatching.
     */
    suspend fun warmupDetail(context: Context, id: Long, lang: String): Result<Unit> = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        val l = UserGuideUrls.normalizeLang(lang)
        runCatching {
            val ui = loadDetailLatest(appCtx, id, l)
            if (ui != null) {
                // Priority URLs are passed along with the full media list, which is only sent when
                // it is non-empty.
                val priority = ui.priorityMediaUrls()
                val media = ui.allMediaUrls()
                if (media.isNotEmpty()) {
                    UserGuidePageCache.prefetchMediaUrls(appCtx, media, priority)
                }
            }
        }.onFailure { Timber.tag(TAG).w(it, "%s", "warmupDetail failed id=$id") }
    }

    /** 后台预载文档媒体（低并发） */
    suspend fun prefetchDetailsMedia(
        context: Context,
        ids: Collection<Long>,
        lang: String
    ) = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        if (!NetworkUtils.isNetworkAvailable(appCtx)) return@withContext
        val l = UserGuideUrls.normalizeLang(lang)
        // Drops ids that are not positive and removes duplicates, so [3, 3, 0, 5] becomes [3, 5].
        val distinctIds = ids.filter { it > 0L }.distinct()
        if (distinctIds.isEmpty()) return@withContext
        // One coroutine is launched per id, but the semaphore lets at most two load a detail at
        // the same time.
        val sem = Semaphore(2)
        coroutineScope {
            distinctIds.map { id ->
                launch {
                    // Acquiring outside the try means release in finally runs only after a permit
                    // was actually obtained.
                    sem.acquire()
                    try {
                        // These checks stop work between steps once the surrounding scope is
                        // cancelled.
                        ensureActive()
                        val ui = loadDetailLatest(appCtx, id, l) ?: return@launch
                        ensureActive()
                        val media = ui.allMediaUrls()
                        if (media.isNotEmpty()) {
                            UserGuidePageCache.prefetchMediaUrls(appCtx, media, ui.priorityMediaUrls())
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Other errors are logged per id, so one bad document does not cancel its
                        // siblings.
                        Timber.tag(TAG).w(e, "%s", "prefetchDetailsMedia failed id=$id")
                    } finally {
                        sem.release()
                    }
                }
            }.forEach { it.join() }
        }
    }

    /**
     * Collects the whole detail flow and keeps the last value, which is the network result when
     * both cache and network emit. Errors from the flow are thrown to the caller, not turned into
     * null.
     */
    private suspend fun loadDetailLatest(context: Context, id: Long, lang: String): UserGuideDetailUi? {
        var latest: UserGuideDetailUi? = null
        loadDetail(context, id, lang).collect { latest = it.value }
        return latest
    }
}
