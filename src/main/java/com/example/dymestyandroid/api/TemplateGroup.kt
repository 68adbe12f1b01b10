/*
 * Splits templates into three lists, each defaulting to empty rather than null.
 */
package com.example.dymestyandroid.api

data class TemplateGroup(
    val general: List<Template> = emptyList(),
    val official: List<Template> = emptyList(),
    val custom: List<Template> = emptyList()
)
