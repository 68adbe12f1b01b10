/*
 * Shows a long toast for a failed verification, using the exception's message or a fixed fallback.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.utils.ToastUtils

internal fun showVerifyFailure(ctx: Context, result: Result<Any?>) {
    ToastUtils.showLong(
        ctx,
        result.exceptionOrNull()?.message ?: "Verify failed",
    )
}
