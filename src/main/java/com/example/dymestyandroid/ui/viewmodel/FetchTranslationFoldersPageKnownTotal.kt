/*
 * Requests one page of translation folders from the view model's service and passes the result
 * through handle, returning null if any exception is thrown.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationFolderListReq
import com.example.dymestyandroid.api.TranslationPageResponse
import com.example.dymestyandroid.api.handle
import kotlin.jvm.internal.Ref

internal class FetchTranslationFoldersPageKnownTotal(
    private val viewModel: TranslationFolderRecordingsViewModel,
    private val page: Ref.IntRef,
    private val pageSize: Int,
) {

    suspend operator fun invoke(): ApiResponse<TranslationPageResponse<TranslationFolderDto>>? = runCatching {
        // page.element is read at call time, so the caller can move the shared counter between
        // calls and each call fetches the current page.
        val body = TranslationFolderListReq(page.element, pageSize)
        viewModel.service.listTranslationFolders(body).handle()
    }.getOrNull()
}
