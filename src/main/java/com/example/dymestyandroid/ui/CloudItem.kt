/*
 * Value holder for one entry; only id, file name and creation time are required, while the rest
 * default to null or false.
 */
package com.example.dymestyandroid.ui

data class CloudItem(
  val operationId: String,
  val fileName: String,
  val createdAtIso: String,
  val userGroupCode: String? = null,
  val groupName: String? = null,
  val summaryLanguage: String? = null,
  val hasSummary: Boolean = false,
  val durationSec: Int? = null
)
