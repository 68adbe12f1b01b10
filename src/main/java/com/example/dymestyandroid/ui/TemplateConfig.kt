/*
 * Groups template settings as immutable fields, each defaulting to an empty string or an empty
 * list, so any subset can be supplied.
 */
package com.example.dymestyandroid.ui

/**
 * As a data class, copy() builds changed variants and equality compares every field.
 */
data class TemplateConfig(
    val role: String = "",
    val goal: String = "",
    val tone: String = "",
    val length: String = "",
    val audience: String = "",
    val tasks: List<String> = emptyList(),
    val domain: String = "",
    val constraints: List<String> = emptyList(),
    val dont: String = "",
    val format: String = "",
    val mustFields: String = "",
    val inputType: String = "",
    val placeholderName: String = "",
    val context: String = ""
)
