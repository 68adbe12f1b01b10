/*
 * Fetches the user's record-time data and returns the handled response; its code is not checked
 * here.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.handle

internal suspend fun RecordDetailViewModel.fetchAiChatMembershipResp(): ApiResponse<UserRecordTimeData> =
    api.getUserRecordTime().handle()
