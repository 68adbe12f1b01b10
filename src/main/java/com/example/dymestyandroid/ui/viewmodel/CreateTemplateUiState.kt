/*
 * Immutable snapshot of a create-template form: loading, error and success flags plus seven text
 * fields, defaulting to false, null or empty.
 */
package com.example.dymestyandroid.ui.viewmodel

data class CreateTemplateUiState(
  val loading: Boolean = false,
  val error: String? = null,
  val success: Boolean = false,
  val title: String = "",
  val background: String = "",
  val goal: String = "",
  val style: String = "",
  val tone: String = "",
  val audience: String = "",
  val output: String = "",
)
