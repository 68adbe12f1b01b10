/*
 * Holds the AI reply's choices, which default to an empty list.
 */
package com.example.dymestyandroid.api

data class SummaryAIResp(
    val choices: List<AiChoice> = emptyList()
)
