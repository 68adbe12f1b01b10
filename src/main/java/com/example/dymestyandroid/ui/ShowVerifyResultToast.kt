/*
 * Toasts the result's exception message, or "Verify failed" for a success or a failure without a
 * message.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.utils.ToastUtils

internal fun showVerifyResultToast(
    context: Context,
    result: Result<*>,
) {
    ToastUtils.showShort(
        context,
        result.exceptionOrNull()?.message ?: "Verify failed",
    )
}
