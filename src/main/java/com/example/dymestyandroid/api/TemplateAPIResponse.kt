/*
 * Wraps one TemplateGroup payload, which stays null when absent.
 */
package com.example.dymestyandroid.api

data class TemplateAPIResponse(
    val data: TemplateGroup? = null
)
