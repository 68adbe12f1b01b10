/*
 * Backs a recording-history detail screen. It loads one record's detail, streams a summary for its
 * operationId, edits or deletes records, and resolves the record's audio to either a local cached
 * file or a presigned URL. Every method reports through the single RecordHistoryUiState flow,
 * always by copying the current value. Edits and deletes call the API and then rewrite
 * TranslationListCache and signal FolderCatalogEvents. Summary runs go through one
 * RecordingSummaryStreamController, and a finished run reloads the detail silently. Audio
 * downloads use a session counter, so presign results that arrive after a cancel, a leave or a
 * newer start are dropped.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.api.ApiException
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.RecordingSummaryStreamController
import com.example.dymestyandroid.api.SummaryStreamException
import com.example.dymestyandroid.api.TranslationBatchRemoveReq
import com.example.dymestyandroid.api.TranslationHistoryDetailDto
import com.example.dymestyandroid.api.TranslationHistoryDetailReq
import com.example.dymestyandroid.api.TranslationHistorySummaryStreamReq
import com.example.dymestyandroid.api.TranslationHistoryUpdateReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.api.httpErrorDetailForDiagnostics
import com.example.dymestyandroid.locale.appClientLocaleTag
import com.example.dymestyandroid.network.NetworkQuality
import com.example.dymestyandroid.storage.FolderCatalogEvents
import com.example.dymestyandroid.storage.FolderCatalogRefreshKind
import com.example.dymestyandroid.storage.TranslationHistoryAudioCache
import com.example.dymestyandroid.storage.TranslationHistorySummaryRequestPrefs
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.summary.SummaryCompletionNotifier
import com.example.dymestyandroid.summary.SummaryStreamActivityTracker
import com.example.dymestyandroid.ui.DownloadContentKind
import com.example.dymestyandroid.ui.DownloadManager
import com.example.dymestyandroid.ui.DownloadState
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

class RecordHistoryViewModel(application: Application) : AndroidViewModel(application) {
  /**
   * Shared API client used by every request in this class.
   */
  internal val service = ApiProvider.service

  /**
   * Every write reads the current value and copies it. The writes happen in viewModelScope
   * coroutines or direct calls, never inside the Dispatchers.IO blocks, so state is not mutated
   * from the IO context.
   */
  internal val _uiState = MutableStateFlow(RecordHistoryUiState())
  val uiState: StateFlow<RecordHistoryUiState> = _uiState.asStateFlow()

  /**
   * Only one summary stream runs through this controller. Each new run calls cancel() first, and
   * onFinally checks isStreaming() to see whether a newer run has replaced it.
   */
  internal val summaryStreamController = RecordingSummaryStreamController()
  /**
   * Start time in milliseconds for the summary duration metric. 0 means nothing is being timed.
   * Both the error path and the finally path reset it, so each run logs one result event.
   */
  private var summaryTraceStartAt: Long = 0L
  /**
   * The active download-presign coroutine, kept so a new start, a cancel or a leave can cancel it.
   */
  private var audioPresignJob: Job? = null
  /**
   * Incremented by every download start, cancel and leave. A presign coroutine keeps its own copy
   * and stops when the two differ.
   */
  private var audioPresignSession: Int = 0

  init {
    // Runs for the ViewModel's lifetime. Any completed download, whichever record it belongs to,
    // re-runs syncHistoryAudio for the current detail, so a finished file replaces the presigned
    // URL.
    viewModelScope.launch {
      // 下载完成后重新检查当前详情的本机音频
      DownloadManager.downloadCompletedEventFlow.collect {
        val detail = _uiState.value.detail ?: return@collect
        syncHistoryAudio(detail.id, detail.operationId)
      }
    }
  }

  companion object {
    private const val SUMMARY_UI_DBG = "RecordHistorySummaryDbg"
    private const val AUDIO_TRACE = "HistoryAudio"
    private const val SUMMARY_DETAIL_TRACE = "HistoryDetailSummary"
    /**
     * Accepted as success alongside 200 by isTranslationHistoryApiSuccess.
     */
    private const val TRANSLATION_HISTORY_DOC_SUCCESS_CODE = 0

    /** 需要会员时服务端返回的业务码 */
    const val MEMBERSHIP_REQUIRED_CODE = 10009
  }

  internal fun getAppCtx(): Application = getApplication()

  /** 需要会员时：清除该记录的摘要请求标记，并通过 [RecordHistoryUiState.lastSummaryBusinessCode] 通知页面。 */
  private fun handleMembershipRequired(historyId: Long?) {
    // A null id skips the prefs write but still publishes the membership code. The prefs write is
    // fire-and-forget, and the state below changes without waiting for it.
    historyId?.let { id ->
      viewModelScope.launch(Dispatchers.IO) {
        TranslationHistorySummaryRequestPrefs.clearRequested(getAppCtx(), id)
      }
    }
    val prev = _uiState.value
    _uiState.value =
      prev.copy(
        loading = false,
        error = null,
        lastSummaryBusinessCode = MEMBERSHIP_REQUIRED_CODE,
        summaryStreaming = false,
      )
  }

  /**
   * Stream errors and ordinary API errors carry the code separately, and either one equal to 10009
   * counts.
   */
  private fun isMembershipError(e: Throwable): Boolean =
    (e is SummaryStreamException && e.code == MEMBERSHIP_REQUIRED_CODE) ||
      (e is ApiException && e.code == MEMBERSHIP_REQUIRED_CODE)

  /**
   * 请求记录详情并返回合并后的结果；接口业务码失败时返回 null。
   * 不写入 ViewModel 状态。
   */
  internal suspend fun fetchTranslationHistoryDetailMergedInternal(
    historyId: Long,
    silentRefresh: Boolean,
  ): TranslationHistoryDetailDto? {
    // The request and handle() run on IO. Thrown exceptions are not caught here and reach the
    // caller, which is loadDetail's runCatching.
    val resp =
      withContext(Dispatchers.IO) {
        service.getTranslationHistoryDetail(TranslationHistoryDetailReq(historyId)).handle()
      }
    // A business failure is logged and turned into null instead of an exception.
    if (!isTranslationHistoryApiSuccess(resp.code)) {
      Timber.tag(SUMMARY_DETAIL_TRACE).w(
        "[history/detail] historyId=$historyId silentRefresh=$silentRefresh fail code=${resp.code} msg=${resp.message}",
      )
      return null
    }
    // The merged detail is whatever MergedDetailLogger.run() returns, computed on IO.
    return withContext(Dispatchers.IO) {
      MergedDetailLogger(resp, historyId, silentRefresh).run()
    }
  }

  /**
   * Ids of 0 or below are ignored. With showLoading false the refresh is silent: no spinner, and
   * the existing error is not cleared.
   */
  fun loadDetail(historyId: Long, showLoading: Boolean = true) {
    if (historyId <= 0L) return

    viewModelScope.launch {
      if (showLoading) {
        _uiState.value = _uiState.value.copy(loading = true, error = null)
      }
      runCatching {
        fetchTranslationHistoryDetailMergedInternal(historyId, silentRefresh = !showLoading)
      }.onSuccess { detail ->
        if (detail == null) {
          _uiState.value = _uiState.value.copy(loading = false)
          return@onSuccess
        }
        _uiState.value =
          _uiState.value.copy(
            loading = false,
            error = null,
            detail = detail,
          )
        // After a successful load, the list cache and the audio source are both brought in line
        // with the new detail.
        syncListCacheFromDetail(detail)
        syncHistoryAudio(detail.id, detail.operationId)
      }.onFailure { e ->
        if (e is CancellationException) throw e
        Timber.tag(SUMMARY_DETAIL_TRACE).w(e, "[history/detail] exception historyId=$historyId")
        _uiState.value =
          _uiState.value.copy(
            loading = false,
            error = e.message ?: "加载详情失败",
          )
      }
    }
  }

  /**
   * 按 [operationId] 流式生成摘要。
   * [pipelineMode]：plan，其它值一律按 direct。
   * [trigger]：埋点中的触发来源。
   */
  fun loadTranslationSummary(
    operationId: String?,
    historyIdFromRoute: Long? = null,
    templateId: Int? = null,
    pipelineMode: String = "direct",
    trigger: String = "first_generate",
  ) {
    // A null or blank operationId returns before any state change.
    val resolvedOp = operationId?.trim().orEmpty()
    if (resolvedOp.isEmpty()) return

    // Null or negative becomes 0, so -3 becomes 0. A value of 0 is later dropped from analytics by
    // takeIf { it > 0 }.
    val tIdEff = (templateId ?: 0).coerceAtLeast(0)
    // Cancels any earlier run before the new one starts. The old run's onFinally then sees
    // isStreaming() true for the new run and leaves the state alone.
    summaryStreamController.cancel()

    // A positive route id wins; otherwise a positive current detail id is used; otherwise null.
    // For example, route 0 with detail id 42 gives 42.
    val pinnedId: Long? =
      when {
        historyIdFromRoute != null && historyIdFromRoute > 0L ->
          historyIdFromRoute

        _uiState.value.detail?.id != null && _uiState.value.detail!!.id > 0L ->
          _uiState.value.detail!!.id

        else -> null
      }

    // The input is trimmed and lowercased, so " PLAN " becomes "plan". Anything else, including an
    // empty string, becomes "direct".
    val pipelineNorm =
      if (
        pipelineMode.trim().lowercase() ==
        "plan"
      ) {
        "plan"
      } else {
        "direct"
      }

    val detailBase = _uiState.value.detail
    // 开始生成时清空当前详情的旧摘要并置 pending；pinnedId 指向其它记录时保持详情不变
    val nextDetail =
      when {
        // With no detail loaded there is no summary to clear.
        detailBase == null ->
          null

        pinnedId != null && detailBase.id != pinnedId ->
          detailBase

        else ->
          detailBase.copy(
            summaryStatus = "pending",
            summaryContent = null,
          )
      }

    Timber.tag(SUMMARY_UI_DBG).d(
      "%s",
      "loadTranslationSummary START opId=$resolvedOp pinnedHistoryId=$pinnedId templateId=$tIdEff pipelineMode=$pipelineNorm routeHint=$historyIdFromRoute clearedPrevSummary=${detailBase?.summaryContent?.isNotBlank() == true}",
    )
    // Offline, the cleared detail is published and errors are reset, but streaming stays false. No
    // tracker entry and no analytics are recorded.
    if (!NetworkUtils.isNetworkAvailable(getAppCtx())) {
      Timber.tag(SUMMARY_UI_DBG).w("%s", "loadTranslationSummary skip offline opId=$resolvedOp pinnedHistoryId=$pinnedId")
      _uiState.value = _uiState.value.copy(
        detail = nextDetail,
        error = null,
        lastSummaryBusinessCode = null,
        summaryStreaming = false,
      )
      return
    }
    _uiState.value =
      _uiState.value.copy(
        detail = nextDetail,
        error = null,
        lastSummaryBusinessCode = null,
        summaryStreaming = true,
      )

    val req =
      TranslationHistorySummaryStreamReq(
        operationId = resolvedOp,
        templateId = tIdEff,
        pipelineMode = pipelineNorm,
        clientLocale = appClientLocaleTag(getAppCtx()),
      )

    // A shared guard keyed by operationId. If a stream for the same operation is already running,
    // only the streaming flag is reset; the detail stays cleared.
    if (!SummaryStreamActivityTracker.tryBeginStream(resolvedOp)) {
      Timber.tag(SUMMARY_UI_DBG)
        .w("%s", "[history/summary/stream] skip duplicate SSE opId=$resolvedOp (already streaming)")
      _uiState.value = _uiState.value.copy(summaryStreaming = false)
      return
    }
    // Timing starts only after the guard passes, so skipped runs never log a result.
    summaryTraceStartAt = System.currentTimeMillis()
    DetailAnalytics.logTranslation(
      getAppCtx(),
      "summary_generate_start",
      ext = DetailAnalytics.summaryGenerateExt(pipelineNorm, trigger, tIdEff.takeIf { it > 0 }),
    )
    // A mutable holder handed to a new SummaryStreamCollector for every event. onFinally reads
    // acc.element as the streamed summary text.
    val acc = Ref.ObjectRef<String>().apply { element = "" }
    // Set when the stream ended in an error; the final step then leaves the state to the error
    // handling.
    var failed = false

    summaryStreamController.startTranslationSummaryStream(
      scope = viewModelScope,
      service = service,
      body = req,
      onEvent = { event ->
        SummaryStreamCollector(acc, this@RecordHistoryViewModel)(event)
      },
      onError = { e ->
        failed = true
        SummaryStreamActivityTracker.onStreamEnd(resolvedOp)
        val durMs = summaryTraceStartAt.takeIf { it > 0L }?.let { t0 ->
          (System.currentTimeMillis() - t0).toInt().coerceAtLeast(0)
        }
        summaryTraceStartAt = 0L
        DetailAnalytics.logTranslation(
          getAppCtx(),
          "summary_generate_result",
          result = 0,
          durationMs = durMs,
          ext = DetailAnalytics.summaryGenerateExt(
            pipelineNorm, trigger, tIdEff.takeIf { it > 0 },
            reason = e.httpErrorDetailForDiagnostics().take(500).ifBlank { e.message ?: "request_failed" },
          ),
        )
        if (isMembershipError(e)) {
          // The membership case clears the request flag for the pinned record and publishes code
          // 10009 instead of an error string.
          handleMembershipRequired(pinnedId)
        } else {
          // The UI error and the log keep at most 1500 characters. The analytics reason above
          // keeps 500 and falls back to the message, then to "request_failed".
          val detail = e.httpErrorDetailForDiagnostics().take(1500)
          Timber.tag(SUMMARY_UI_DBG).w(
            e,
            "%s",
            "[history/summary/stream] error ${e.javaClass.simpleName} detail=${detail.ifBlank { e.message.orEmpty() }}",
          )
          _uiState.value = _uiState.value.copy(
            loading = false,
            error = detail.ifBlank { e.message ?: "加载详情失败" },
            summaryStreaming = false,
          )
        }
      },
      onFinally = onFinally@{
        // A failed stream was handled above; a stream replaced by a newer one leaves the state to
        // that one.
        if (failed || summaryStreamController.isStreaming()) return@onFinally
        // Reached only by a run that did not fail and was not replaced, so the tracker entry is
        // released exactly once on this path.
        SummaryStreamActivityTracker.onStreamEnd(resolvedOp)
        // With blank text, the detail keeps its current summary, which after the clearing above is
        // null with status "pending".
        val streamed = acc.element.trim()
        val cur = _uiState.value
        val updated =
          cur.detail?.copy(
            summaryContent = if (streamed.isNotBlank()) streamed else cur.detail.summaryContent,
            summaryStatus = if (streamed.isNotBlank()) "done" else cur.detail.summaryStatus,
          )
        _uiState.value = cur.copy(
          detail = updated,
          summaryStreaming = false,
        )
        // The check on the start time guards against a second result event. A result of 1 means
        // non-blank text; 0 carries the reason "empty_summary".
        if (summaryTraceStartAt > 0L) {
          val durMs = (System.currentTimeMillis() - summaryTraceStartAt).toInt().coerceAtLeast(0)
          summaryTraceStartAt = 0L
          val resInt = if (streamed.isBlank()) 0 else 1
          DetailAnalytics.logTranslation(
            getAppCtx(),
            "summary_generate_result",
            result = resInt,
            durationMs = durMs,
            ext = DetailAnalytics.summaryGenerateExt(
              pipelineNorm, trigger, tIdEff.takeIf { it > 0 },
              reason = if (streamed.isBlank()) "empty_summary" else null,
            ),
          )
        }
        // Completion work needs both a known record and non-blank text. It notifies, clears the
        // request flag on IO, and reloads that record's detail silently so the server copy
        // replaces the local one.
        if (pinnedId != null && streamed.isNotBlank()) {
          SummaryCompletionNotifier.notifyTranslationSummaryCompleteIfNeeded(
            getAppCtx(),
            resolvedOp,
            appClientLocaleTag(getAppCtx()),
          )
          viewModelScope.launch(Dispatchers.IO) {
            TranslationHistorySummaryRequestPrefs.clearRequested(getAppCtx(), pinnedId)
          }
          Timber.tag(SUMMARY_DETAIL_TRACE).d("%s", "[history/summary/stream] done historyId=$pinnedId len=${streamed.length}")
          loadDetail(pinnedId, showLoading = false)
        }
      },
    )
  }

  /** 修改所属文件夹或文件名，成功后同步列表缓存与当前详情。 */
  fun updateHistory(id: Long, folderId: Long? = null, fileName: String? = null) {
    // Does nothing when there is no folder and no non-blank name.
    if (folderId == null && fileName.isNullOrBlank()) return

    viewModelScope.launch {
      val prev = _uiState.value
      _uiState.value =
        prev.copy(loading = true, error = null)

      // Trimmed, with blank turning into null, so "  a.m4a " becomes "a.m4a" and "   " means the
      // name is left unchanged.
      val fn = fileName?.trim()?.takeIf { it.isNotEmpty() }
      runCatching {
        service.updateTranslationHistory(TranslationHistoryUpdateReq(id, folderId, fn)).handle()
      }.onSuccess { resp ->
        if (resp.code != 200) {
          // Here only code 200 counts as success.
          _uiState.value =
            _uiState.value.copy(loading = false, error = resp.message.ifBlank { "请求失败" })
          return@onSuccess
        }
        Timber.tag("TranslationHistorySync").d(
          "[history/update] 来源=RecordHistoryScreen.updateHistory 业务成功 id=$id folderId=$folderId code=${resp.code}",
        )
        withContext(Dispatchers.IO) {
          // The cache is written only for a logged-in user with an id above 0. Null arguments keep
          // the cached values, and filenameUpdated becomes 1 only when a name was sent.
          val uid = UserPrefs.loadUser(getAppCtx())?.id ?: 0L
          if (uid > 0L) {
            TranslationListCache.updateHistoryById(getAppCtx(), uid, id) {
              it.copy(
                folderId = folderId ?: it.folderId,
                fileName = fn ?: it.fileName,
                filenameUpdated = if (fn != null) 1 else it.filenameUpdated,
              )
            }
          }
        }
        if (folderId != null) {
          // A folder move changes per-folder counts, so the catalog is told to refresh them.
          FolderCatalogEvents.notify(FolderCatalogRefreshKind.TranslationCounts)
        }
        val cur = _uiState.value
        val d = cur.detail
        // The detail is patched locally only when a name was sent. A folder-only change reaches
        // the detail through the reload below.
        if (d?.id == id && fn != null) {
          _uiState.value =
            cur.copy(
              loading = false,
              detail =
                d.copy(
                  folderId = folderId ?: d.folderId,
                  fileName = fn,
                  filenameUpdated = 1,
                ),
            )
        } else {
          _uiState.value = cur.copy(loading = false)
        }
        // A silent reload of the edited record, if it is still the one shown.
        if (_uiState.value.detail?.id == id) {
          loadDetail(id, showLoading = false)
        }
      }.onFailure { e ->
        _uiState.value =
          _uiState.value.copy(
            loading = false,
            error = e.message ?: "更新失败",
          )
      }
    }
  }

  /** 批量删除记录，成功后同步列表缓存；当前详情被删除时清空详情。 */
  fun removeHistories(ids: List<Long>) {
    // An empty list returns without a request.
    if (ids.isEmpty()) return

    viewModelScope.launch {
      val prev = _uiState.value
      _uiState.value =
        prev.copy(loading = true, error = null)

      runCatching {
        service.removeTranslationHistories(TranslationBatchRemoveReq(ids)).handle()
      }.onSuccess { resp ->
        if (resp.code != 200) {
          _uiState.value =
            _uiState.value.copy(loading = false, error = resp.message.ifBlank { "请求失败" })
          return@onSuccess
        }
        withContext(Dispatchers.IO) {
          val uid = UserPrefs.loadUser(getAppCtx())?.id ?: 0L
          if (uid > 0L) {
            // The deleted ids are removed from the current user's cached list, if a user is logged
            // in.
            TranslationListCache.removeHistories(getAppCtx(), uid, ids)
          }
        }
        // Deletion always changes folder counts, so the refresh is sent whatever folders were
        // involved.
        FolderCatalogEvents.notify(FolderCatalogRefreshKind.TranslationCounts)
        val cur = _uiState.value
        // If the shown record was among the deleted ids, the detail is set to null; otherwise it
        // is kept.
        val hadCurrent =
          cur.detail?.id?.let { it in ids } == true
        _uiState.value =
          cur.copy(
            loading = false,
            detail = if (hadCurrent) null else cur.detail,
          )
      }.onFailure { e ->
        _uiState.value =
          _uiState.value.copy(
            loading = false,
            error = e.message ?: "删除失败",
          )
      }
    }
  }

  /** 按 `operationId` 获取 presign 播放地址；结果仅在当前详情仍是该 operationId 时生效。 */
  fun getAudio(operationId: String) {
    // A blank id returns before any request.
    val oid = operationId.trim()
    if (oid.isEmpty()) return

    viewModelScope.launch {
      runCatching { service.getAudioOperationId(oid).handle() }
        .onSuccess { resp ->
          val curOid = _uiState.value.detail?.operationId?.trim().orEmpty()
          // The response is dropped if the shown record's trimmed operationId no longer matches,
          // for example after the user opens another record.
          if (curOid != oid) return@onSuccess
          if (resp.code == 200) {
            val u = resp.data?.url?.trim()?.takeIf { it.isNotEmpty() }
            // The nonce rises on every 200 response, even one with an empty URL, so observers can
            // tell two results apart when the URL is the same.
            val nextNonce = _uiState.value.presignedAudioNonce + 1
            if (u != null) {
              Timber.tag(AUDIO_TRACE).d("presign OK nonce=%d urlLen=%d urlPrefix=%s", nextNonce, u.length, u.take(96))
            } else {
              Timber.tag(AUDIO_TRACE).w("presign OK but empty url msg=%s", resp.message)
            }
            _uiState.value =
              _uiState.value.copy(
                presignedAudioUrl = u,
                presignedAudioNonce = nextNonce,
                error =
                  if (u == null) {
                    // A 200 response without a URL is still shown as an error.
                    resp.message.ifBlank { "无音频地址" }
                  } else {
                    null
                  },
              )
          } else {
            // A non-200 response clears the URL but leaves the nonce unchanged.
            _uiState.value =
              _uiState.value.copy(
                error = resp.message.ifBlank { "请求失败" },
                presignedAudioUrl = null,
              )
          }
        }.onFailure { e ->
          val curOid = _uiState.value.detail?.operationId?.trim().orEmpty()
          // The same operationId check applies on failure.
          if (curOid != oid) return@onFailure
          Timber.tag(AUDIO_TRACE).w(e, "presign-get failed %s %s", e.javaClass.simpleName, e.httpErrorDetailForDiagnostics().take(1200).ifBlank { e.message.orEmpty() })
          _uiState.value =
            _uiState.value.copy(
              error = e.httpErrorDetailForDiagnostics().take(1200).ifBlank { e.message ?: "请求失败" },
              presignedAudioUrl = null,
            )
        }
    }
  }

  /**
   * 优先使用 [TranslationHistoryAudioCache] 中的本机音频；
   * 无本机文件且当前详情仍是该记录时，按 [operationId] 请求 presign。
   */
  fun syncHistoryAudio(historyId: Long, operationId: String?) {
    // Ids of 0 or below are ignored. A blank operationId turns into null.
    if (historyId <= 0L) return
    val op = operationId?.trim()?.takeIf { it.isNotEmpty() }
    viewModelScope.launch {
      val local = TranslationHistoryAudioCache.absolutePathIfExists(getAppCtx(), historyId)
      // A local file is applied and the presigned URL cleared without checking which detail is
      // shown. Only the presign path below checks that.
      if (local != null) {
        Timber.tag(AUDIO_TRACE).d("use local cache historyId=$historyId path=$local detailId=${_uiState.value.detail?.id}")
        _uiState.value = _uiState.value.copy(cachedHistoryAudioPath = local, presignedAudioUrl = null)
        return@launch
      }
      // No local file: continue only if this record is still the one shown.
      if (_uiState.value.detail?.id != historyId) return@launch
      // The old local path is cleared before a presign is requested.
      _uiState.value = _uiState.value.copy(cachedHistoryAudioPath = null)
      if (op != null) {
        Timber.tag(AUDIO_TRACE).d("no local cache, request presign historyId=%d", historyId)
        getAudio(op)
      } else {
        Timber.tag(AUDIO_TRACE).w("no local cache and operationId empty, skip presign")
      }
    }
  }

  /**
   * 历史详情「下载原音」：本机已有音频则直接使用；否则 presign 后交给 [DownloadManager]。
   */
  fun startTranslationAudioDownload(historyId: Long) {
    if (historyId <= 0L) return
    // Returns when a task for this record is downloading or paused with a real URL. A paused
    // placeholder with a blank URL goes ahead.
    val inf = DownloadManager.taskInfo(historyId, DownloadContentKind.Translation)
    if (inf != null &&
      (inf.state == DownloadState.Downloading || inf.state == DownloadState.Paused) &&
      !inf.remoteURL.isBlank()
    ) {
      return
    }
    // Ignores repeated taps while a presign is in flight.
    if (_uiState.value.isPresigningAudioDownload) return
    // Offline shows a toast and stops. Weak and Good both go ahead.
    when (NetworkUtils.currentQuality(getAppCtx())) {
      NetworkQuality.Offline -> {
        ToastUtils.showShort(getAppCtx(), R.string.download_no_network_tip)
        return
      }
      NetworkQuality.Weak, NetworkQuality.Good -> { /* 继续 */ }
    }
    val title = _uiState.value.detail?.fileName?.trim()?.takeIf { it.isNotEmpty() }
    // The placeholder appears before the presign. Every exit below that gets no URL cancels it.
    DownloadManager.ensureDownloadingPlaceholder(historyId, DownloadContentKind.Translation, title)
    // This run's session. A run it replaces is cancelled and then fails its own session checks.
    val mySess = ++audioPresignSession
    audioPresignJob?.cancel()
    audioPresignJob =
      viewModelScope.launch {
        try {
          // The flag is set inside try, so the finally block can reset it.
          _uiState.value = _uiState.value.copy(isPresigningAudioDownload = true)
          val localPath =
            withContext(Dispatchers.IO) {
              TranslationHistoryAudioCache.absolutePathIfExists(getAppCtx(), historyId)
            }
          // A local file already exists, so the placeholder is dropped and the file is used
          // directly.
          if (localPath != null) {
            DownloadManager.cancelDownload(historyId, DownloadContentKind.Translation)
            _uiState.value =
              _uiState.value.copy(cachedHistoryAudioPath = localPath, presignedAudioUrl = null, isPresigningAudioDownload = false)
            return@launch
          }
          val op = _uiState.value.detail?.operationId?.trim()?.takeIf { it.isNotEmpty() }
          // A missing operationId gets the same no-network toast.
          if (op == null) {
            DownloadManager.cancelDownload(historyId, DownloadContentKind.Translation)
            ToastUtils.showShort(getAppCtx(), R.string.download_no_network_tip)
            return@launch
          }
          if (!NetworkUtils.isNetworkAvailable(getAppCtx())) {
            DownloadManager.cancelDownload(historyId, DownloadContentKind.Translation)
            ToastUtils.showShort(getAppCtx(), R.string.download_no_network_tip)
            return@launch
          }
          // A URL already presigned for playback is reused, which saves a request.
          val existing = _uiState.value.presignedAudioUrl?.trim()?.takeIf { it.isNotEmpty() }
          val url =
            existing
            ?: run {
              val resp =
                withContext(Dispatchers.IO) { runCatching { service.getAudioOperationId(op) }.getOrNull() }
              // Checked after the network await. A cancel, a leave or a newer start in the
              // meantime drops the placeholder only if it never got a URL.
              if (mySess != audioPresignSession) {
                DownloadManager.cancelPlaceholderIfNoUrl(historyId, DownloadContentKind.Translation)
                return@launch
              }
              resp?.data?.url?.trim()?.takeIf { it.isNotEmpty() }?.also { u ->
                _uiState.value = _uiState.value.copy(presignedAudioUrl = u, presignedAudioNonce = _uiState.value.presignedAudioNonce + 1)
              }
            }
          if (url.isNullOrBlank()) {
            DownloadManager.cancelDownload(historyId, DownloadContentKind.Translation)
            ToastUtils.showShort(getAppCtx(), R.string.download_no_network_tip)
            return@launch
          }
          // Checked again on both branches, the reused URL and the fresh one, before the URL is
          // attached.
          if (mySess != audioPresignSession) {
            DownloadManager.cancelPlaceholderIfNoUrl(historyId, DownloadContentKind.Translation)
            return@launch
          }
          DownloadManager.attachUrlAndStart(historyId, url, DownloadContentKind.Translation, title)
        } finally {
          // Only the current session clears the flag. For example, if run 3 is replaced by run 4,
          // run 3's finally sees 3≠4 and leaves the flag set for run 4.
          if (mySess == audioPresignSession) {
            _uiState.value = _uiState.value.copy(isPresigningAudioDownload = false)
          }
        }
      }
  }

  /** 用户取消下载：撤销进行中的 presign 并取消该下载任务。 */
  fun cancelTranslationAudioDownloadPresign(historyId: Long) {
    // The counter is raised before cancelling, so an in-flight run fails its session checks even
    // if cancellation is not immediate.
    audioPresignSession++
    audioPresignJob?.cancel()
    audioPresignJob = null
    _uiState.value = _uiState.value.copy(isPresigningAudioDownload = false)
    if (historyId > 0L) {
      DownloadManager.cancelDownload(historyId, DownloadContentKind.Translation)
    }
  }

  /** 离开详情：撤销进行中的 presign；若未曾 attach 成功，则清掉占位。 */
  fun stopTranslationAudioPresignOnLeave(historyId: Long?) {
    // Same as a user cancel, but only a placeholder without a URL is removed, so an attached
    // download keeps running.
    audioPresignSession++
    audioPresignJob?.cancel()
    audioPresignJob = null
    _uiState.value = _uiState.value.copy(isPresigningAudioDownload = false)
    if (historyId != null && historyId > 0L) {
      DownloadManager.cancelPlaceholderIfNoUrl(historyId, DownloadContentKind.Translation)
    }
  }

  /** 清除已下发的 presign 播放地址。 */
  fun clearPresignedAudioUrl() {
    _uiState.value = _uiState.value.copy(presignedAudioUrl = null)
  }

  fun clearDetail() {
    // The id is read before the reset, so the presign cleanup still knows which record was shown.
    val hidden = _uiState.value.detail?.id
    stopTranslationAudioPresignOnLeave(hidden)
    summaryStreamController.cancel()
    // Returns the whole state to its defaults, including any error, nonce or audio path.
    _uiState.value = RecordHistoryUiState()
  }

  override fun onCleared() {
    // Same cleanup as clearDetail without the state reset. super.onCleared() follows.
    val hidden = _uiState.value.detail?.id
    stopTranslationAudioPresignOnLeave(hidden)
    summaryStreamController.cancel()
    super.onCleared()
  }

  fun clearLastSummaryBusinessCode() {
    _uiState.value = _uiState.value.copy(lastSummaryBusinessCode = null)
  }

  fun clearError() {
    _uiState.value = _uiState.value.copy(error = null)
  }

  /**
   * 把 [TranslationHistoryDetailDto] 回写到当前用户列表缓存中的同条记录。
   * 不回写摘要正文。
   */
  internal fun syncListCacheFromDetail(detail: TranslationHistoryDetailDto) {
    // Runs on IO and skips a missing user or an invalid record id.
    viewModelScope.launch(Dispatchers.IO) {
      val uid = UserPrefs.loadUser(getAppCtx())?.id ?: 0L
      if (uid <= 0L || detail.id <= 0L) return@launch
      // Null detail fields keep the cached values, but folderId and filenameUpdated are copied as
      // they are, without falling back to the cache.
      TranslationListCache.updateHistoryById(getAppCtx(), uid, detail.id) {
        it.copy(
          folderId = detail.folderId,
          duration = detail.duration ?: it.duration,
          fileSize = detail.fileSize ?: it.fileSize,
          translationStatus = detail.translationStatus ?: it.translationStatus,
          summaryStatus = detail.summaryStatus ?: it.summaryStatus,
          fileName = detail.fileName ?: it.fileName,
          filenameUpdated = detail.filenameUpdated,
          updatedAt = detail.updatedAt ?: it.updatedAt,
          pipelineMode = detail.pipelineMode ?: it.pipelineMode,
        )
      }
    }
  }

  /** 业务码 200 或 0 均视为成功。 */
  private fun isTranslationHistoryApiSuccess(code: Int): Boolean =
    code == 200 || code == TRANSLATION_HISTORY_DOC_SUCCESS_CODE
  }
