/*
 * Shows a short toast reporting a verification exception, prefixed with a fixed label.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.utils.ToastUtils

internal fun showVerifyError(ctx: Context, e: Exception) {
    ToastUtils.showShort(ctx, "Verify error: ${e.message}")
}
