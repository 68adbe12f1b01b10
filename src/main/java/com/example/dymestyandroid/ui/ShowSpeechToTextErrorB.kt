/*
 * Hands the speech-to-text error text and context to ToastUtils.showShort unchanged.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.utils.ToastUtils

private fun showSpeechToTextErrorB(ctx: Context, errorMessage: String) {
    ToastUtils.showShort(ctx, errorMessage)
}
