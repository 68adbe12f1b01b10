package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.UpdateUserInfoRequest
import com.example.dymestyandroid.model.User

/** Sends the edited profile to the user-info endpoint. */
internal suspend fun updateUserInfoCall(
    request: UpdateUserInfoRequest
): ApiResponse<User> = ApiProvider.service.updateUserInfo(request)
