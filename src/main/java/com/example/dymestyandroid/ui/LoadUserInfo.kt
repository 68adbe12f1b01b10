/*
 * Fetches the current user's info from the shared API service and returns its wrapped response.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.UserInfoResp

private suspend fun loadUserInfo(): ApiResponse<UserInfoResp> {
    return ApiProvider.service.getUserInfo()
}
