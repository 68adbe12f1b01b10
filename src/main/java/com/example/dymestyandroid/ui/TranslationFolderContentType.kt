/*
 * Turns a per-folder content-type function into an index-based one by looking up the folder at
 * that position. An index outside items throws.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.TranslationFolderDto

class TranslationFolderContentType(
    private val contentType: (TranslationFolderDto) -> Any?,
    private val items: List<TranslationFolderDto>,
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? {
        return contentType(items[idx])
    }
}
