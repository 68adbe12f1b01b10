/*
 * Shows a one-button dialog saying a subscription purchase is blocked until a formatted date. The
 * wording is picked by the platform that holds the blocking subscription.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SubscriptionPurchaseGuardResponse
import com.example.dymestyandroid.billing.SubscriptionPurchaseGuard
import com.example.dymestyandroid.ui.components.common.AppDialog

/**
 * 订阅购买守卫弹窗，仅含单一确认按钮。
 */
@Composable
fun SubscriptionPurchaseGuardDialog(
    guard: SubscriptionPurchaseGuardResponse?,
    onDismiss: () -> Unit
) {
    // A null guard renders nothing, so callers hide the dialog by passing null.
    guard ?: return
    val dateStr = SubscriptionPurchaseGuard.formatActiveUntilForDisplay(guard.activeUntil)
    // The match ignores case, so "ios" or "IOS" picks the iOS text and any other value gets the
    // Android text.
    val message = if (guard.blockingPlatform.equals("IOS", ignoreCase = true)) {
        stringResource(R.string.purchase_guard_message_ios, dateStr)
    } else {
        stringResource(R.string.purchase_guard_message_android, dateStr)
    }
    // Always shown as visible, because whether guard is null already decides if the dialog
    // appears.
    AppDialog(
        visible = true,
        onDismiss = onDismiss,
        title = stringResource(R.string.purchase_guard_title),
        message = message,
        confirmText = stringResource(R.string.common_confirm)
    )
}
