/*
 * Shows a short toast with the exception message after a prefix; a null message appears as the
 * text null.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.utils.ToastUtils

internal fun showVerifyErrorToast(ctx: Context, e: Exception) {
    ToastUtils.showShort(ctx, "Verify error: ${e.message}")
}
