/*
 * Turns a per-item content-type function into an index-based one by first looking up items[index].
 */
package com.example.dymestyandroid.ui

import kotlin.jvm.internal.Lambda

class AiHistoryItemContentType(
    private val contentType: ((Any?) -> Any?),
    private val items: List<*>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
