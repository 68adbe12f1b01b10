/*
 * Shows a short toast telling the user they are not logged in.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.utils.ToastUtils

internal fun showNotLoggedInToast(ctx: Context) {
    ToastUtils.showShort(ctx, "User not logged in")
}
