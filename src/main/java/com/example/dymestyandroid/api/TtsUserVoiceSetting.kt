package com.example.dymestyandroid.api

/**
 * User voice preference row.
 */
data class TtsUserVoiceSetting(
    val moduleCode: String? = null,
    val languageCode: String? = null,
    val provider: String? = null,
    val voiceName: String? = null,
    val updatedAt: Long? = null
)
