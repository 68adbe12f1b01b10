/*
 * Turns a "summary ready" push message into in-app navigation. Helpers read the message type,
 * operation id and source from top-level FCM data keys or from a JSON extra, which may be
 * double-encoded. They carry these values on an Intent as extras, then route the user to either a
 * recording detail screen or a translation history screen. Recordings are found in the local
 * RecordingRepository by operation id. Translations are looked up first in TranslationListCache
 * and then by paging the history API. Navigation is refused while a recording session is active or
 * no user is stored. After a recording detail is reached, the operation id is written into the
 * current back stack entry's saved state so that screen can refresh its summary.
 */
package com.example.dymestyandroid.navigation

import android.content.Context
import android.content.Intent
import androidx.navigation.NavHostController
import androidx.navigation.NavOptions
import androidx.navigation.navOptions
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TranslationHistoryListReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.data.recordings.hasLocalAudioFile
import com.example.dymestyandroid.recorder.RecordingSessionGate
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.ToastUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * FCM 总结完成消息类型。
 */
const val SUMMARY_READY_TYPE_RECORDING = "RECORDING_SUMMARY_READY"
const val SUMMARY_READY_TYPE_TRANSLATION = "TRANSLATION_SUMMARY_READY"

/**
 * Intent extra keys written by putSummaryReadyExtras and removed by clearSummaryReadyExtras;
 * readSummaryReadyPayload reads only the operation id and source, not the type.
 */
const val EXTRA_SUMMARY_READY_TYPE = "summary_ready_type"
const val EXTRA_SUMMARY_READY_OPERATION_ID = "summary_ready_operation_id"
/** recording | translation */
const val EXTRA_SUMMARY_READY_SOURCE = "summary_ready_source"

const val SHOW_AUDIO_LOAD_FAILED_FROM_MESSAGE = "showAudioLoadFailedFromMessage"

/** Recording detail refresh summary signal. */
const val REFRESH_SUMMARY_ON_ENTER = "refresh_summary_on_enter_op_id"

/**
 * Shared instance, used only by parseSummaryReadyJsonRoot to unwrap an extra that arrives as a
 * JSON string literal.
 */
private val summaryExtraGson = Gson()

fun isSummaryReadyMessageType(type: String?): Boolean {
    // The match ignores case and surrounding whitespace, so " recording_summary_ready " counts; a
    // null type is never a summary message.
    val t = type?.trim()?.uppercase() ?: return false
    return t == SUMMARY_READY_TYPE_RECORDING || t == SUMMARY_READY_TYPE_TRANSLATION
}

/** extra 为后台 gson JSON object 字符串，或双编码 JSON 字符串。 */
fun parseSummaryReadyExtra(extraJson: String?): SummaryReadyPayload? {
    val root = parseSummaryReadyJsonRoot(extraJson) ?: return null
    // Either key spelling is accepted; a missing or blank id means the whole payload is rejected.
    val operationId = jsonString(root, "operationId", "operation_id")?.trim().orEmpty()
    if (operationId.isEmpty()) return null
    // Source may end up empty; navigateToSummaryDetail then decides by message type instead.
    val source = jsonString(root, "source")?.trim()?.lowercase().orEmpty()
    return SummaryReadyPayload(operationId, source)
}

/* ── FCM 解析 ── */

fun extractSummaryExtraRaw(data: Map<String, String>): String? =
    data["extraJson"]?.takeIf { it.isNotBlank() }
        ?: data["extra_json"]?.takeIf { it.isNotBlank() }
        ?: data["extra"]?.takeIf { it.isNotBlank() }

/** 类型写在顶层或 [extraJson]。 */
fun resolveSummaryReadyTypeFromFcmData(data: Map<String, String>): String? {
    // A top-level type that is not one of the two constants does not end the search; the nested
    // JSON is still checked. The result is always one of the upper-case constants or null.
    val top = (data["type"] ?: data["messageType"] ?: data["message_type"])
        ?.trim()?.uppercase()
    if (top == SUMMARY_READY_TYPE_RECORDING) return SUMMARY_READY_TYPE_RECORDING
    if (top == SUMMARY_READY_TYPE_TRANSLATION) return SUMMARY_READY_TYPE_TRANSLATION
    // The extra string comes from extraJson, extra_json or extra, whichever is first non-blank.
    val root = parseSummaryReadyJsonRoot(extractSummaryExtraRaw(data)) ?: return null
    val nested = jsonString(root, "type", "messageType", "message_type")
        ?.trim()?.uppercase()
    if (nested == SUMMARY_READY_TYPE_RECORDING) return SUMMARY_READY_TYPE_RECORDING
    if (nested == SUMMARY_READY_TYPE_TRANSLATION) return SUMMARY_READY_TYPE_TRANSLATION
    return null
}

/** FCM data 优先，其次 JSON extra。 */
fun resolveTitleFromFcmData(data: Map<String, String>): String? {
    // Blank values are skipped like missing ones, falling through to the next alias and finally to
    // the same aliases inside the extra JSON.
    data["title"]?.takeIf { it.isNotBlank() }?.let { return it }
    data["messageTitle"]?.takeIf { it.isNotBlank() }?.let { return it }
    data["notification_title"]?.takeIf { it.isNotBlank() }?.let { return it }
    data["notificationTitle"]?.takeIf { it.isNotBlank() }?.let { return it }
    val root = parseSummaryReadyJsonRoot(extractSummaryExtraRaw(data)) ?: return null
    return jsonString(root, "title", "messageTitle", "notification_title", "notificationTitle")
}

/**
 * Uses the same lookup order as the title, with body aliases; the nested lookup tries the same
 * names in the same order.
 */
fun resolveBodyFromFcmData(data: Map<String, String>): String? {
    data["body"]?.takeIf { it.isNotBlank() }?.let { return it }
    data["message"]?.takeIf { it.isNotBlank() }?.let { return it }
    data["content"]?.takeIf { it.isNotBlank() }?.let { return it }
    data["alert"]?.takeIf { it.isNotBlank() }?.let { return it }
    data["message_body"]?.takeIf { it.isNotBlank() }?.let { return it }
    data["messageBody"]?.takeIf { it.isNotBlank() }?.let { return it }
    data["text"]?.takeIf { it.isNotBlank() }?.let { return it }
    data["messageContent"]?.takeIf { it.isNotBlank() }?.let { return it }
    data["message_content"]?.takeIf { it.isNotBlank() }?.let { return it }
    val root = parseSummaryReadyJsonRoot(extractSummaryExtraRaw(data)) ?: return null
    return jsonString(
        root,
        "body",
        "message",
        "content",
        "alert",
        "message_body",
        "messageBody",
        "text",
        "messageContent",
        "message_content"
    )
}

fun parseSummaryReadyFromFcmData(data: Map<String, String>): SummaryReadyPayload? {
    // Without a recognised summary type nothing is returned, even if an operation id is present.
    val type = resolveSummaryReadyTypeFromFcmData(data) ?: return null
    // A JSON extra with a non-blank operation id wins over the top-level operationId keys.
    parseSummaryReadyExtra(extractSummaryExtraRaw(data))?.let { return it }
    val opId = (data["operationId"] ?: data["operation_id"])?.trim().orEmpty()
    if (opId.isNotEmpty()) {
        // The translation type forces source "translation". Otherwise the top-level source is
        // trimmed and lowercased, defaulting to "recording" only when the key is absent; a blank
        // value becomes "".
        val source = when (type.trim().uppercase()) {
            SUMMARY_READY_TYPE_TRANSLATION -> "translation"
            else -> data["source"]?.trim()?.lowercase() ?: "recording"
        }
        return SummaryReadyPayload(opId, source)
    }
    return null
}

/**
 * The payload is stored as three flat string extras so it survives being passed through an Intent.
 */
fun Intent.putSummaryReadyExtras(payload: SummaryReadyPayload, type: String) {
    putExtra(EXTRA_SUMMARY_READY_TYPE, type)
    putExtra(EXTRA_SUMMARY_READY_OPERATION_ID, payload.operationId)
    putExtra(EXTRA_SUMMARY_READY_SOURCE, payload.source)
}

fun Intent.readSummaryReadyPayload(): SummaryReadyPayload? {
    // Applies the same normalisation as parseSummaryReadyExtra: a blank id gives null, and the
    // source is trimmed, lowercased, and empty if missing.
    val operationId = getStringExtra(EXTRA_SUMMARY_READY_OPERATION_ID)?.trim().orEmpty()
    if (operationId.isEmpty()) return null
    val source = getStringExtra(EXTRA_SUMMARY_READY_SOURCE)?.trim()?.lowercase().orEmpty()
    return SummaryReadyPayload(operationId, source)
}

/**
 * After this call, readSummaryReadyPayload on the same intent returns null.
 */
fun Intent.clearSummaryReadyExtras() {
    removeExtra(EXTRA_SUMMARY_READY_TYPE)
    removeExtra(EXTRA_SUMMARY_READY_OPERATION_ID)
    removeExtra(EXTRA_SUMMARY_READY_SOURCE)
}

/**
 * 录音是否已下载到本地。
 */
suspend fun isRecordingAudioDownloaded(
    context: Context,
    uid: Int,
    operationId: String
): Boolean = withContext(Dispatchers.IO) {
    val app = context.applicationContext
    val recording = RecordingRepository(app).findByOperationId(uid, operationId)
    // True only when a local row exists and that row reports a local audio file.
    recording != null && recording.hasLocalAudioFile()
}

/**
 * 跳转总结详情。返回 true 表示已导航。
 */
suspend fun navigateToSummaryDetail(
    context: Context,
    navController: NavHostController,
    payload: SummaryReadyPayload,
    messageType: String? = null
): Boolean {
    // An active recording blocks navigation with a toast and a false result.
    if (RecordingSessionGate.isRecordingActive(context)) {
        ToastUtils.showShort(
            context,
            R.string.cannot_open_record_detail_while_recording
        )
        return false
    }
    // A missing stored user returns false silently.
    val user = UserPrefs.loadUser(context) ?: return false
    // The repository lookup takes an Int id, while the translation path widens it back to Long.
    val uid = user.id.toInt()
    // An explicit source decides. An empty or unknown source falls back to messageType, so an
    // empty source with a null messageType goes to the recording path.
    val isTranslation = when {
        payload.source == "translation" -> true
        payload.source == "recording" -> false
        else -> messageType?.trim()?.uppercase() == SUMMARY_READY_TYPE_TRANSLATION
    }
    return if (isTranslation) {
        navigateToTranslationHistory(context, navController, uid.toLong(), payload.operationId)
    } else {
        navigateToRecordingDetail(context, navController, uid, payload.operationId)
    }
}

private suspend fun navigateToRecordingDetail(
    context: Context,
    navController: NavHostController,
    uid: Int,
    operationId: String
): Boolean {
    val repo = RecordingRepository(context.applicationContext)
    // A null or non-positive local id counts as not found.
    val localId = withContext(Dispatchers.IO) {
        repo.findByOperationId(uid, operationId)?.id
    }
    if (localId != null && localId > 0) {
        // If that record is already the current screen, the navigate call is skipped, but the
        // refresh signal is still sent.
        if (!isOnRecordDetailPage(navController, localId)) {
            navController.navigate("recordDetail/$localId", summaryDetailNavOptions())
        }
        // Called after navigate, so the current back stack entry is the record detail one that
        // receives the signal.
        signalRecordDetailSummaryRefresh(navController, localId, operationId)
        return true
    }
    Timber.tag("SummaryNav").w("recording not found locally opId=$operationId uid=$uid")
    return false
}

fun signalRecordDetailSummaryRefresh(
    navController: NavHostController,
    recordId: Long,
    operationId: String
) {
    // A blank operation id, or no current entry, sends nothing. Otherwise the trimmed id is stored
    // under REFRESH_SUMMARY_ON_ENTER.
    val opId = operationId.trim()
    if (opId.isEmpty()) return
    val handle = navController.currentBackStackEntry?.savedStateHandle ?: return
    handle[REFRESH_SUMMARY_ON_ENTER] = opId
}

private suspend fun navigateToTranslationHistory(
    context: Context,
    navController: NavHostController,
    uid: Long,
    operationId: String
): Boolean {
    // Unlike the recording path, no refresh signal is written here.
    val historyId = resolveTranslationHistoryId(context, uid, operationId)
    if (historyId != null && historyId > 0) {
        if (!isOnTranslationHistoryPage(navController, historyId)) {
            navController.navigate(
                "recordHistoryScreen/$historyId",
                summaryDetailNavOptions()
            )
        }
        return true
    }
    Timber.tag("SummaryNav").w("translation history not found opId=$operationId uid=$uid")
    return false
}

fun isOnRecordDetailPage(navController: NavHostController, recordId: Long): Boolean {
    val entry = navController.currentBackStackEntry ?: return false
    val route = entry.destination.route ?: return false
    if (!route.startsWith("recordDetail/")) return false
    // The route argument is compared as text: id "42" matches recordId 42. Missing arguments mean
    // the screen is not a match.
    val argId = entry.arguments?.getString("id") ?: return false
    return argId == recordId.toString()
}

fun isOnTranslationHistoryPage(navController: NavHostController, historyId: Long): Boolean {
    val entry = navController.currentBackStackEntry ?: return false
    val route = entry.destination.route ?: return false
    if (!route.startsWith("recordHistoryScreen/")) return false
    // Bundle.getLong returns 0 for a missing key, so the historyId > 0 check stops an absent
    // argument from matching.
    val argId = entry.arguments?.getLong("historyId") ?: return false
    return argId == historyId && historyId > 0L
}

fun summaryDetailNavOptions(): NavOptions = navOptions {
    // Single top keeps a second copy of the same destination from being pushed when it is already
    // on top.
    launchSingleTop = true
}

/** 先查本地翻译列表缓存，未命中再分页请求接口。 */
private suspend fun resolveTranslationHistoryId(
    context: Context,
    uid: Long,
    operationId: String
): Long? = withContext(Dispatchers.IO) {
    val cached = TranslationListCache.loadHistories(context, uid)
    // Cached entries with a blank operation id are skipped, and a hit only counts when its id is
    // positive.
    cached.firstOrNull { !it.operationId.isNullOrBlank() && it.operationId == operationId }
        ?.id?.takeIf { it > 0 }?.let { return@withContext it }
    // On a cache miss, the server is paged instead.
    fetchTranslationHistoryIdFromApi(operationId)
}

/** 最多翻 10 页，每页 50 条。 */
private suspend fun fetchTranslationHistoryIdFromApi(operationId: String): Long? {
    val api = ApiProvider.service
    // Ten pages of 50 cover at most 500 histories.
    val pageSize = 50
    var page = 1
    repeat(10) {
        // Any exception from the request ends the search with null rather than trying the next
        // page.
        val env = runCatching {
            api.listTranslationHistories(TranslationHistoryListReq(page, pageSize, null)).handle()
        }.getOrElse { return null }
        // A non-200 code or missing data also ends the search.
        if (env.code != 200) return null
        val pageData = env.data ?: return null
        val hit = pageData.records.firstOrNull {
            !it.operationId.isNullOrBlank() && it.operationId == operationId
        }
        if (hit != null && hit.id > 0) return hit.id
        // An empty or short page is taken as the last page: 37 records on page 1 means page 2 is
        // never requested.
        if (pageData.records.isEmpty() || pageData.records.size < pageSize) return null
        page += 1
    }
    return null
}

private fun parseSummaryReadyJsonRoot(raw: String?): JsonObject? {
    val trimmed = raw?.trim().orEmpty()
    // Blank input and "{}" are treated as having no data.
    if (trimmed.isBlank() || trimmed == "{}") return null
    // First attempt: the text is itself a JSON object.
    runCatching { JsonParser.parseString(trimmed) }.getOrNull()
        ?.takeIf { it.isJsonObject }?.asJsonObject?.let { return it }
    // Second attempt: the text is a JSON string literal whose content is object JSON, so it is
    // decoded to that inner text and parsed again.
    val inner = runCatching { summaryExtraGson.fromJson(trimmed, String::class.java) }
        .getOrNull()?.trim()
    if (!inner.isNullOrBlank() && inner != "{}") {
        runCatching { JsonParser.parseString(inner) }.getOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject?.let { return it }
    }
    return null
}

private fun jsonString(obj: JsonObject, vararg keys: String): String? {
    // Returns the first key whose value is a non-blank JSON string. Numbers are skipped, so
    // {"operationId":123} yields null.
    for (key in keys) {
        if (!obj.has(key)) continue
        val el = obj.get(key)
        if (el == null || !el.isJsonPrimitive) continue
        val prim = el.asJsonPrimitive
        if (prim.isString && prim.asString.isNotBlank()) return prim.asString
    }
    return null
}
