/*
 * Sends history/update to move record hid into folder fid, which is taken from a shared Ref
 * holder, and returns the handled response.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.TranslationHistoryUpdateReq
import com.example.dymestyandroid.api.handle
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * 调用 history/update 将翻译记录 [hid] 移至文件夹 [fid]；业务成功（code 200）时记录日志。
 */
internal suspend fun translationHistoryUpdateFolder(
    service: Service,
    hid: Long,
    fid: Ref.ObjectRef<Long>,
): ApiResponse<Any> {
    // handle turns the raw call result into the ApiResponse checked below; the request's third
    // field is sent as null.
    val response = handle(
        service.updateTranslationHistory(
            TranslationHistoryUpdateReq(hid, fid.element, null),
        ),
    )
    // Only business code 200 is logged; other codes pass through silently.
    if (response.code == 200) {
        Timber.tag("TranslationHistorySync").d(
            "[history/update] 来源=TranslationScreen 业务成功 id=$hid folderId=${fid.element} code=${response.code} msg=${response.message}",
        )
    }
    // The response is returned whatever its code, so the caller must handle failures.
    return response
}
