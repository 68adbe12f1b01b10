/*
 * Clears the purchasing flag and logs any non-empty error under the ProfileTab tag; an empty error
 * logs nothing.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import timber.log.Timber

/**
 * 购买错误回调
 */
private suspend fun onPurchaseError(error: String, isPurchasingDelegate: MutableState<Boolean>) {
    isPurchasingDelegate.value = false
    if (error.isNotEmpty()) {
        Timber.tag("ProfileTab").d("%s", error)
    }
}
