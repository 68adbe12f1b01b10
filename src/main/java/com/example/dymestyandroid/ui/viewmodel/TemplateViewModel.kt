/*
 * Holds the template screen state and keeps it in step with a local cache keyed by user and
 * language, plus the network service. Loading shows cached groups first, then fetches, caches and
 * republishes. Every group passes through applyGroup, which adds synthetic entries to the custom
 * list. Deleting calls the service, clears that user's cache and reloads. All updates replace the
 * single state value through copy, and callers only observe uiState.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.Template
import com.example.dymestyandroid.api.TemplateGroup
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.storage.TemplateListCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class TemplateViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(TemplateUiState())
    val uiState: StateFlow<TemplateUiState> = _uiState.asStateFlow()

    private val service: Service = ApiProvider.service

    /**
     * 加载模板列表
     */
    fun loadTemplates(context: Context, uid: Long) {
        // A non-positive uid means no user, so nothing is loaded and the state is left untouched.
        if (uid <= 0L) {
            return
        }

        val appCtx = context.applicationContext
        // The language code keys both the cache entry and the request, so each language has its
        // own template list.
        val lc = LocaleManager.getCurrentLanguage(context).code

        viewModelScope.launch {
            // 一级：本地缓存
            val cached = TemplateListCache.load(appCtx, uid, lc)
            // On a cache hit the cached lists appear at once with no spinner, and the network
            // result below then overwrites them. On a miss only the loading flag is raised.
            if (cached != null) {
                applyGroup(appCtx, cached, isLoading = false, error = null)
            } else {
                _uiState.value = _uiState.value.copy(loading = true, error = null)
            }

            // 二级：网络
            try {
                val resp = service.listTemplatesV2(uid, lc)
                // If the v2 response carries no data, the raw v2 endpoint is queried for the same
                // uid and language. A failure in either call lands in the catch block.
                val group: TemplateGroup = resp.data ?: service.listTemplatesRawV2(uid, lc)
                // The cache is written before publishing, so the next load starts from this group.
                TemplateListCache.save(appCtx, uid, lc, group)
                applyGroup(appCtx, group, isLoading = false, error = null)
            } catch (e: Exception) {
                Timber.tag("TemplateViewModel").e(e, "%s", "❌ loadTemplates failed")
                // After a cache hit, the cached lists stay visible and only the error is added.
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = e.message ?: appCtx.getString(R.string.template_load_failed)
                )
            }
        }
    }

    private fun applyGroup(context: Context, group: TemplateGroup, isLoading: Boolean, error: String?) {
        // This is a copy, so the inserts below leave group.custom unchanged.
        val customTemplates = group.custom.toMutableList()
        // A synthetic entry with id -1 always sits at index 0, so custom [A, B] becomes [new, A,
        // B].
        customTemplates.add(
            0, Template(
                id = -1,
                title = context.getString(R.string.template_new_template),
                prompt = "",
                subtitle = context.getString(R.string.template_click_create),
                tags = ""
            )
        )

        // With no real custom templates, a blank entry with id -2 is appended, so an empty list
        // yields [new, blank].
        if (group.custom.isEmpty()) {
            customTemplates.add(Template(id = -2, title = "", prompt = "", subtitle = "", tags = ""))
        }

        _uiState.value = _uiState.value.copy(
            loading = isLoading,
            error = error,
            genericItems = group.general,
            customItems = customTemplates,
            officialItems = group.official
        )
    }

    /**
     * 选择模板
     */
    fun selectTemplate(template: Template) {
        _uiState.value = _uiState.value.copy(selectedTemplate = template)
    }

    /**
     * 删除模板
     */
    fun deleteTemplate(context: Context,uid: Long, templateId: Int) {
        if (uid <= 0L) {
            return
        }

        // The flag is raised before launching, so the UI shows loading as soon as deletion starts.
        _uiState.value = _uiState.value.copy(loading = true, error = null)

        viewModelScope.launch {
            try {
                val response = service.deleteTemplate(uid, templateId)
                if (response.isSuccessful) {
                    val appCtx = context.applicationContext
                    // Clearing the cache makes the next load miss it. That load keeps isLoading
                    // true and shows only server data.
                    TemplateListCache.clear(appCtx, uid)
                    loadTemplates(context,uid)
                } else {
                    // A non-success HTTP status keeps the current lists and reports the localized
                    // failure message.
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = context.getString(R.string.template_delete_failed)
                    )
                }
            } catch (e: Exception) {
                Timber.tag("TemplateViewModel").e(e, "%s", "❌ deleteTemplate failed")
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = e.message ?: context.getString(R.string.template_delete_failed)
                )
            }
        }
    }

    /**
     * 清除错误状态
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
