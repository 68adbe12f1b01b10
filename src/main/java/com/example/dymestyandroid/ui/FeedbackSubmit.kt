/*
 * Validates a feedback submission against the cached user and, when client logs are requested,
 * against the log, login and attachment rules. It shows a toast and returns at the first failure.
 * Only when every check passes does it clear the stored upload-log choice, map the feedback type
 * to a number and pass the current state values to FeedbackViewModel.startSubmit.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
import com.example.dymestyandroid.logging.AlignDiag
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.viewmodel.FeedbackViewModel
import com.example.dymestyandroid.utils.ToastUtils

suspend fun submitFeedback(
    ctx: Context,
    invalidUserMsg:String,
    clientLogNoSavedMsg:String,
    clientLogSelectDayHintMsg:String,
    clientLogNeedLoginMsg:String,
    attachTooManyMsg:String,
    viewModel: FeedbackViewModel,                     //ViewModel
    isChecked: MutableState<Boolean>,                 //是否上传客户端日志
    logDays: MutableState<List<String>>,              //可选的日志项
    selectedLogDay: MutableState<String?>,            //所选的日志项
    attachments: MutableState<List<FeedbackAttachmentFile>>,  //附件文件列表
    uploadLogState: MutableState<Boolean>,            //历史的上传日志选项状态
    feedbackType: MutableState<Type>,                 //本次上传的反馈类型
    feedbackContent: MutableState<String>,            //本次上传的反馈内容
    contactInfo: MutableState<String>                 //联系方式
){
    val cachedUser = UserPrefs.loadUser(ctx)
    // A missing cached user and a user id of 0 both become 0L, so either case stops here with the
    // invalid-user toast.
    val userId = (cachedUser?.id ?: 0L).toLong()
    if (userId == 0L) {
        ToastUtils.showShort(ctx, invalidUserMsg)
        return
    }

    // 勾选“上传客户端日志”为 true：先验证所有依赖条件,任一不满足则提示并禁止提交
    if (isChecked.value) {
        if (logDays.value.isEmpty()) {
            ToastUtils.showShort(ctx, clientLogNoSavedMsg)
            return
        }
        val day = selectedLogDay.value
        if (day.isNullOrBlank()) {
            ToastUtils.showShort(ctx, clientLogSelectDayHintMsg)
            return
        }
        if (!TokenManager.hasToken()) {
            ToastUtils.showShort(ctx, clientLogNeedLoginMsg)
            return
        }
        // When logs are requested, at most four files may be attached; 5 or more are logged and
        // rejected.
        if (attachments.value.size >= 5) {
            AlignDiag.i("FEEDBACK_ATTACH", "ui_too_many_with_log count=${attachments.value.size}")
            ToastUtils.showShort(ctx, attachTooManyMsg)
            return
        }
    }

    // 在提交前重置上传日志历史状态
    uploadLogState.value = false

    // BUG is sent as 0 and SUGGEST as 1. The when has no else branch, so a new Type value must be
    // mapped here before this compiles.
    val submitType =
        when (feedbackType.value) { Type.BUG -> 0; Type.SUGGEST -> 1 }

    // This is null when logs are not requested, so a leftover day selection is never sent.
    val day = selectedLogDay.value.takeIf { isChecked.value }

    viewModel.startSubmit(
        uid = userId,
        feedbackString = submitType,
        feedbackContent = feedbackContent.value,
        contactInfo = contactInfo.value,
        includeLog = isChecked.value,
        attachments = attachments.value,
        logDay = day
    )
}
