/*
 * Fetches one page of translation folders and unwraps it with handle; runCatching turns any thrown
 * exception into a null result.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationFolderListReq
import com.example.dymestyandroid.api.TranslationPageResponse
import com.example.dymestyandroid.api.handle
import kotlin.jvm.internal.Ref

internal class FetchTranslationFoldersPageUnknownTotal(
    private val viewModel: TranslationFolderRecordingsViewModel,
    private val page: Ref.IntRef,
    private val pageSize: Int,
) {

    suspend operator fun invoke(): ApiResponse<TranslationPageResponse<TranslationFolderDto>>? = runCatching {
        // The page number comes from the shared IntRef as it stands when invoke runs, paired with
        // the fixed page size.
        val body = TranslationFolderListReq(page.element, pageSize)
        viewModel.service.listTranslationFolders(body).handle()
    }.getOrNull()
}
