/*
 * Loads a user's conversation records through ConversationRepository and publishes them as
 * IntelligentAssistantUiState. loadHistory marks loading and clears the error at once, then a
 * viewModelScope coroutine either replaces history or stores the failure message. clearError lets
 * the UI dismiss that message afterwards.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.dymestyandroid.data.conversation.ConversationRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * 智能助手ViewModel
 */
class IntelligentAssistantViewModel(private val context: Context) : ViewModel() {
    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _uiState = MutableStateFlow(IntelligentAssistantUiState())
    val uiState: StateFlow<IntelligentAssistantUiState> = _uiState.asStateFlow()

    /**
     * 加载指定用户的对话历史
     */
    fun loadHistory(uid: String, limit: Int = 50, offset: Int = 0) {
        // Set before launching, so observers see loading immediately; the old history stays
        // visible until new items arrive.
        _uiState.value = _uiState.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                // Overlapping calls are not cancelled, so the last one to finish decides history.
                val items = ConversationRepository.list(context, uid, limit, offset)
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    history = items
                )
            } catch (e: Exception) {
                Timber.tag("IntelligentAssistantViewModel").e(e, "%s", "❌ loadHistory failed")
                // History keeps its previous value on failure; a null message falls back to the
                // fixed text.
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = e.message ?: "加载失败"
                )
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
