/*
 * Asks the remote service on the view model to create a folder named by the normalized target with
 * parent id 0, returning the handled response.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.UserFolderCreateReq
import com.example.dymestyandroid.api.UserFolderResp
import com.example.dymestyandroid.api.handle

class CreateFolderCall(
    private val viewModel: FolderRecordingsViewModel,
    private val normalizedTarget: String
) {
    // Yields null when the request or the response check fails.
    suspend operator fun invoke(): ApiResponse<UserFolderResp>? =
        runCatching {
            // handle() runs inside runCatching too, so anything it throws also becomes null.
            viewModel.service.createFolder(
                UserFolderCreateReq(groupName = normalizedTarget, parentId = 0L)
            ).handle()
        }.getOrNull()
}
