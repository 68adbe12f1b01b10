/*
 * Shows a short toast saying the user is not logged in.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.utils.ToastUtils

internal fun showUserNotLoggedIn(ctx: Context) {
    ToastUtils.showShort(ctx, "User not logged in")
}
