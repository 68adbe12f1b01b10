/*
 * Read-only UI state for templates, split into generic, custom and official lists, with loading,
 * error and selection fields.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.Template

/**
 * With all defaults, TemplateUiState() means not loading, no error, empty lists and nothing
 * selected.
 */
data class TemplateUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val genericItems: List<Template> = emptyList(),
    val customItems: List<Template> = emptyList(),
    val officialItems: List<Template> = emptyList(),
    val selectedTemplate: Template? = null
)
