/*
 * Loads one guide's detail into a single state flow for the screen. load picks the current
 * language, checks the cache and the network, and then collects repository results into that flow.
 * Each emitted detail also starts a background media prefetch. load runs once at construction and
 * can be called again to refresh. All state changes go through update on the shared flow.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.support.UserGuideDetailUi
import com.example.dymestyandroid.support.UserGuidePageCache
import com.example.dymestyandroid.support.UserGuideRepository
import com.example.dymestyandroid.support.UserGuideUrls
import com.example.dymestyandroid.utils.NetworkUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UserGuideDetailViewModel(
    application: Application,
    private val guideId: Long
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(UserGuideDetailUiState())
    val uiState: StateFlow<UserGuideDetailUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    /**
     * The language is normalized first, so the cache check and the repository load use the same
     * key.
     */
    fun load() {
        val app = getApplication<Application>()
        val lang = UserGuideUrls.normalizeLang(LocaleManager.getCurrentLanguage(app).code)
        val hasCache = UserGuideRepository.hasCachedDetail(app, guideId, lang)
        val netOk = NetworkUtils.isNetworkAvailable(app)
        // With no cached copy and no connectivity, no request is launched, and the detail already
        // held stays in state.
        if (!hasCache && !netOk) {
            _uiState.update {
                it.copy(
                    loading = false,
                    error = null,
                    needNetworkFirst = true
                )
            }
            return
        }
        // Shows a full spinner only when nothing can be displayed yet. For example, no cache and
        // no prior detail gives loading=true and refreshing=false, while a cached copy gives
        // loading=false and refreshing=true.
        _uiState.update {
            it.copy(
                loading = !hasCache && it.detail == null,
                refreshing = hasCache || it.detail != null,
                needNetworkFirst = false,
                error = null
            )
        }
        viewModelScope.launch {
            runCatching {
                // A cached emission keeps refreshing true because a fresher result may follow. A
                // non-cache emission clears it.
                UserGuideRepository.loadDetail(app, guideId, lang).collect { result ->
                    _uiState.update {
                        it.copy(
                            detail = result.value,
                            loading = false,
                            refreshing = !result.fromCache,
                            needNetworkFirst = false,
                            error = null
                        )
                    }
                    prefetchDetailMedia(result.value)
                }
            }.onFailure { e ->
                val message = e.message ?: ""
                // Once a detail has been shown, a failure keeps it and shows no error. The
                // "offline_no_cache" message is never shown as an error and asks for network only
                // when no detail exists. A null message becomes an empty error string.
                _uiState.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        needNetworkFirst = message == "offline_no_cache" && it.detail == null,
                        error = if (it.detail != null || message == "offline_no_cache") null
                        else message
                    )
                }
            }
        }
    }

    private fun prefetchDetailMedia(detail: UserGuideDetailUi) {
        val allUrls = detail.allMediaUrls()
        // An empty list skips launching any work.
        if (allUrls.isEmpty()) return
        val priority = detail.priorityMediaUrls()
        val appContext = getApplication<Application>().applicationContext
        // Running in viewModelScope on IO means the prefetch is cancelled with the view model and
        // does not block the main thread.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                UserGuidePageCache.prefetchMediaUrls(
                    context = appContext,
                    urls = allUrls,
                    priorityUrls = priority
                )
            }
        }
    }
}
