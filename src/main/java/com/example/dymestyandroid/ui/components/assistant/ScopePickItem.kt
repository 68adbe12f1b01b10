/*
 * Internal immutable value pairing a type string and numeric id with a title.
 */
package com.example.dymestyandroid.ui.components.assistant

internal data class ScopePickItem(
    val type: String,
    val id: Long,
    val title: String,
)
