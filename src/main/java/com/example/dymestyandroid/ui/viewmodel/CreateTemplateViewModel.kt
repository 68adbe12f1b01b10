/*
 * Holds an editable template form in a StateFlow, turns its structured fields into a single prompt
 * text, and sends it to the backend as a new template or an update. The screen calls loadTemplate
 * or reset to set up the form and calls updateField on each edit. It then calls saveTemplate and
 * watches loading, success and error on uiState. clearError removes a shown error.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.Template
import com.example.dymestyandroid.api.TemplateMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Create template ViewModel
 * Handles structured template creation (fields -> prompt text)
 */
class CreateTemplateViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(CreateTemplateUiState())
    val uiState: StateFlow<CreateTemplateUiState> = _uiState.asStateFlow()

    private val service = ApiProvider.service

    /**
     * Load template data (edit mode)
     */
    fun loadTemplate(template: Template?) {
        // A null template replaces the whole state, while edit mode copies the current state and
        // keeps its flags. The existing prompt is not split back into fields, so an edit saved
        // without filling any field sends an empty prompt.
        if (template == null) {
            // Create mode: reset all fields
            _uiState.value = CreateTemplateUiState()
        } else {
            // Edit mode: take the existing title, structured fields start empty
            _uiState.value = _uiState.value.copy(
                title = template.title,
                background = "",
                goal = "",
                style = "",
                tone = "",
                audience = "",
                output = ""
            )
        }
    }

    /**
     * Update single field
     */
    fun updateField(field: String, value: String) {
        // The keys match the state property names. An unknown key leaves the state unchanged and
        // raises no error.
        _uiState.value = when (field) {
            "title" -> _uiState.value.copy(title = value)
            "background" -> _uiState.value.copy(background = value)
            "goal" -> _uiState.value.copy(goal = value)
            "style" -> _uiState.value.copy(style = value)
            "tone" -> _uiState.value.copy(tone = value)
            "audience" -> _uiState.value.copy(audience = value)
            "output" -> _uiState.value.copy(output = value)
            else -> _uiState.value
        }
    }

    /**
     * Save template (create or update)
     */
    fun saveTemplate(
        context: Context,
        uid: Long,
        mode: TemplateMode
    ) {
        // The coroutine builds the prompt from this snapshot, so edits made while the request runs
        // are not sent.
        val state = _uiState.value

        // Validation
        if (state.title.isBlank()) {
            // Only a blank title is rejected here. The message goes to error, and no
            // request starts and no loading flag is set.
            _uiState.value = _uiState.value.copy(error = context.getString(R.string.name_max_20_chars))
            return
        }

        // success and error are cleared before each request, so the screen reacts only to
        // the result of this save.
        _uiState.value = _uiState.value.copy(loading = true, error = null, success = false)

        viewModelScope.launch {
            try {
                // Construct prompt from structured fields
                val prompt = buildPrompt(state)

                // The map is mutable because edit mode adds an id entry. tags is always sent
                // empty.
                val params = mutableMapOf<String, String>(
                    "uid" to uid.toString(),
                    "title" to state.title,
                    "prompt" to prompt,
                    "tags" to ""
                )

                // Create calls the create endpoint. Edit adds the existing template's id and calls
                // the update endpoint.
                val response = when (mode) {
                    is TemplateMode.Create -> {
                        service.createTemplate(params)
                    }
                    is TemplateMode.Edit -> {
                        params["id"] = mode.tpl.id.toString()
                        service.saveTemplate(params)
                    }
                }

                // Success needs both code 200 and non-null data. A 200 with null data takes the
                // failure branch and shows the server message, or the fallback string if there is
                // none.
                if (response.code == 200 && response.data != null) {
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        success = true
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = response.message ?: context.getString(R.string.template_save_failed)
                    )
                }
            } catch (e: Exception) {
                // Any exception thrown by the request or its parsing ends loading and shows the
                // exception message, or a generic string if the message is null.
                Timber.tag("CreateTemplateViewModel").e(e, "%s", "❌ saveTemplate failed")
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = e.message ?: context.getString(R.string.common_request_failed)
                )
            }
        }
    }

    /**
     * Reset state
     */
    fun reset() {
        // This has the same effect as loadTemplate(null).
        _uiState.value = CreateTemplateUiState()
    }

    /**
     * Clear error
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Build prompt from structured fields
     */
    private fun buildPrompt(state: CreateTemplateUiState): String {
        // Non-blank fields are added in a fixed order and joined by newlines. For example, goal
        // "Summarize" and tone "Formal" with the rest blank give "Goal: Summarize\nTone: Formal".
        // If every field is blank, the result is an empty string.
        val parts = mutableListOf<String>()

        if (!state.background.isBlank()) {
            parts.add("Background: ${state.background}")
        }
        if (!state.goal.isBlank()) {
            parts.add("Goal: ${state.goal}")
        }
        if (!state.style.isBlank()) {
            parts.add("Style: ${state.style}")
        }
        if (!state.tone.isBlank()) {
            parts.add("Tone: ${state.tone}")
        }
        if (!state.audience.isBlank()) {
            parts.add("Audience: ${state.audience}")
        }
        if (!state.output.isBlank()) {
            parts.add("Output: ${state.output}")
        }

        return parts.joinToString("\n")
    }
}
