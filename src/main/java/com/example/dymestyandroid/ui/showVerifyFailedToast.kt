/*
 * Shows the failure's message as a short toast, or a generic text when there is no message.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.utils.ToastUtils

internal fun showVerifyFailedToast(ctx: Context, error: Throwable?) {
    ToastUtils.showShort(ctx, error?.message ?: "Verify failed")
}
