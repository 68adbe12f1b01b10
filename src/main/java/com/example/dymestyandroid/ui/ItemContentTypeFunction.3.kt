/*
 * Turns a per-item content-type lambda into an index lambda; an index outside items throws from
 * the list lookup.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.TranslationHistoryItemDto

class ItemContentTypeFunction(
    private val contentType: (TranslationHistoryItemDto) -> Any?,
    private val items: List<TranslationHistoryItemDto>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
