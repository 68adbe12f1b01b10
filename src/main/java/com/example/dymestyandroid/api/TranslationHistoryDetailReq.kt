/*
 * Carries only the numeric id of one translation-history record.
 */
package com.example.dymestyandroid.api

data class TranslationHistoryDetailReq(
    val id: Long,
)
