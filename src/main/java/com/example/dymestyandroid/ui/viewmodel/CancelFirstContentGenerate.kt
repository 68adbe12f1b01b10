/*
 * Sends a cancellation toast as a one-off UI effect; because emit suspends, callers must run it
 * inside a coroutine.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R

/**
 * 取消「生成主题内容」后提示已取消上传。
 */
internal suspend fun RecordDetailViewModel.cancelFirstContentGenerateStep(){
    _effects.emit(RecordDetailEffect.ShowToast(R.string.upload_cancelled))
}
