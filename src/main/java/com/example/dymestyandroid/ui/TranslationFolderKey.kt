/*
 * Turns a per-folder key function into an index-based one by reading the folder at that index in
 * items.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.TranslationFolderDto

class TranslationFolderKey(
    private val key: (TranslationFolderDto) -> Any,
    private val items: List<TranslationFolderDto>,
) : Function1<Int, Any> {
    override fun invoke(idx: Int): Any {
        return key(items[idx])
    }
}
