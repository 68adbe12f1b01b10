/*
 * Requests one page of translation folders for the shared counter's current page and the given
 * page size.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationFolderListReq
import com.example.dymestyandroid.api.handle

import kotlin.jvm.internal.Ref

// 拉取翻译文件夹分页
internal class FetchTranslationFoldersPageSecond(
    private val viewModel: RecordTabViewModel,
    private val page: Ref.IntRef,
    private val pageSize: Int
) {
    /**
     * Returns the handled response, or null if the call or handle throws, so callers must check
     * for null.
     */
    suspend operator fun invoke() = runCatching {
        handle(viewModel.service.listTranslationFolders(TranslationFolderListReq(page.element, pageSize)))
    }.getOrNull()
}
