/*
 * Voices request carrying only a module code, AI_TRANSLATION unless given.
 */
package com.example.dymestyandroid.api

data class TtsVoicesReq(
    val moduleCode: String = "AI_TRANSLATION",
)
