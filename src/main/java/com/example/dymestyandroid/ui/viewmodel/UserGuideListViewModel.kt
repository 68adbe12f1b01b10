/*
 * Drives the user guide list screen through one StateFlow of UserGuideListUiState, which every
 * operation changes by copying it. Construction calls refreshAll. It uses cache presence and
 * connectivity to pick between an offline placeholder, a full-screen spinner and a background
 * refresh, then loads categories and the list in parallel. Category and keyword changes go through
 * loadList, which cancels the previous list job so only the newest request writes items. Each list
 * emission schedules a media prefetch for its ids, replacing any earlier prefetch.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.support.UserGuideRepository
import com.example.dymestyandroid.support.UserGuideUrls
import com.example.dymestyandroid.utils.NetworkUtils

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Загрузка списка руководств:
 * - категории и список: полноэкранный прогресс только при отсутствии кэша;
 * - без кэша и без сети — «нет интернета»;
 * - смена категории без повторного полноэкранного прогресса при уже загруженном списке.
 */
class UserGuideListViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(UserGuideListUiState())
    val uiState: StateFlow<UserGuideListUiState> = _uiState.asStateFlow()

    /**
     * loadList cancels this before starting a new load, so a slower older flow cannot overwrite
     * newer items.
     */
    private var listJob: Job? = null
    /**
     * Replaced on every keystroke to debounce searches.
     */
    private var searchJob: Job? = null
    private var mediaPrefetchJob: Job? = null

    /**
     * Normalized language code passed as the key to every repository call below.
     */
    private fun lang(): String =
        UserGuideUrls.normalizeLang(LocaleManager.getCurrentLanguage(getApplication()).code)

    init {
        refreshAll()
    }

    fun refreshAll() {
        val ctx = getApplication<Application>()
        val lang = lang()
        // Cached categories or a cached list both count here. With neither and no network, the
        // early return also skips the list load.
        val hasAnyCache = UserGuideRepository.hasCachedCategories(ctx, lang) ||
            UserGuideRepository.hasCachedList(ctx, lang)
        val hasNet = NetworkUtils.isNetworkAvailable(ctx)
        if (!hasAnyCache && !hasNet) {
            _uiState.update { s ->
                s.copy(
                    loading = false,
                    needNetworkFirst = true,
                    error = null
                )
            }
            return
        }
        // With cache the current content stays visible under a refresh indicator; without cache a
        // full-screen spinner shows instead.
        _uiState.update { s ->
            s.copy(
                loading = !hasAnyCache,
                refreshing = hasAnyCache,
                needNetworkFirst = false,
                error = null
            )
        }
        viewModelScope.launch {
            try {
                // The repository flow may emit more than once. Each emission replaces the
                // categories, sorted ascending by sortOrder, and clears the full-screen spinner.
                UserGuideRepository.loadCategories(ctx, lang).collect { r ->
                    _uiState.update { s ->
                        s.copy(
                            categories = r.value.sortedBy { it.sortOrder },
                            loading = false,
                            refreshing = !r.fromCache,
                            needNetworkFirst = false
                        )
                    }
                }
            } catch (e: Throwable) {
                val msg = e.message ?: ""
                _uiState.update { s ->
                    s.copy(
                        loading = false,
                        refreshing = false,
                        needNetworkFirst = msg == "offline_no_cache" && s.categories.isEmpty() && s.items.isEmpty()
                    )
                }
            }
        }
        // Runs right after launching the category job, so both loads proceed concurrently with the
        // current selection and keyword.
        loadList(_uiState.value.selectedCategoryId, _uiState.value.keyword)
    }

    fun selectCategory(categoryId: Long?) {
        // Reselecting the current category does nothing, so no reload is triggered.
        if (_uiState.value.selectedCategoryId == categoryId) return
        _uiState.update { s -> s.copy(selectedCategoryId = categoryId) }
        loadList(categoryId, _uiState.value.keyword)
    }

    fun onKeywordChange(keyword: String) {
        _uiState.update { s -> s.copy(keyword = keyword) }
        searchJob?.cancel()
        // Only after 320 ms without typing does loadList run. Typing "a" then "ab" within 100 ms
        // produces a single load for "ab". The keyword is captured at typing time, while the
        // category is read when the delay ends.
        searchJob = viewModelScope.launch {
            // пауза перед поиском, пока пользователь печатает
            delay(320)
            loadList(_uiState.value.selectedCategoryId, keyword)
        }
    }

    private fun loadList(categoryId: Long?, keyword: String) {
        listJob?.cancel()
        val ctx = getApplication<Application>()
        val lang = lang()
        // This cache check is per category, unlike the whole-list check in refreshAll.
        val hasCache = UserGuideRepository.hasCachedList(ctx, lang, categoryId)
        val hasNet = NetworkUtils.isNetworkAvailable(ctx)
        // The placeholder is shown only when nothing is on screen; with items visible, an offline
        // switch keeps the old list.
        if (!hasCache && !hasNet && _uiState.value.items.isEmpty()) {
            _uiState.update { s ->
                s.copy(
                    loading = false,
                    refreshing = false,
                    needNetworkFirst = true
                )
            }
            return
        }
        // Empty items and no cache gives loading=true and refreshing=false. Empty items with cache
        // gives loading=false and refreshing=true.
        _uiState.update { s ->
            s.copy(
                loading = s.items.isEmpty() && !hasCache,
                refreshing = hasCache || s.items.isNotEmpty(),
                needNetworkFirst = false,
                error = null
            )
        }
        listJob = viewModelScope.launch {
            try {
                UserGuideRepository.loadList(ctx, lang, categoryId, keyword).collect { r ->
                    val filtered = if (categoryId != null && categoryId > 0) {
                        r.value.filter { it.categoryId == categoryId }
                    } else {
                        r.value
                    }
                    val sorted = filtered.sortedBy { it.sortOrder }
                    _uiState.update { s ->
                        s.copy(
                            items = sorted,
                            loading = false,
                            refreshing = !r.fromCache,
                            needNetworkFirst = false,
                            error = null
                        )
                    }
                    // Each emission reschedules the prefetch for the ids it shows.
                    scheduleSilentMediaPrefetch(sorted.map { it.id })
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so a superseded load ends without writing error state.
                if (e is CancellationException) throw e
                val msg = e.message ?: ""
                _uiState.update { s ->
                    s.copy(
                        loading = false,
                        refreshing = false,
                        needNetworkFirst = s.items.isEmpty() && msg == "offline_no_cache",
                        error = if (s.items.isEmpty() && msg != "offline_no_cache") msg else null
                    )
                }
            }
        }
    }

    /**
     * Фоновая предзагрузка медиа деталей для документов списка.
     */
    private fun scheduleSilentMediaPrefetch(ids: List<Long>) {
        // Cancelled before the checks, so an empty list or lost network still stops the previous
        // prefetch.
        mediaPrefetchJob?.cancel()
        if (ids.isEmpty()) return
        val ctx = getApplication<Application>().applicationContext
        if (!NetworkUtils.isNetworkAvailable(ctx)) return
        val lang = lang()
        mediaPrefetchJob = viewModelScope.launch {
            UserGuideRepository.prefetchDetailsMedia(ctx, ids, lang)
        }
    }

    override fun onCleared() {
        // Stops any running prefetch before the base class clears the view model.
        mediaPrefetchJob?.cancel()
        super.onCleared()
    }
}
