/*
 * Handles the consume result for a purchased item, and runs the same wrap-up whether the consume
 * succeeds or fails. Both paths launch a coroutine on the Main dispatcher in the given scope. In
 * order, they clear the shared purchasing flag, show the purchase-success toast, dismiss the
 * sheet, then call onPurchaseSuccess. The two paths differ only in their logging, and a failed
 * consume adds one error log first.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.R
import com.example.dymestyandroid.billing.BillingManager
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 购买并消耗额外时长包的 ConsumeCallback
 * 功能：
 * - 取消 purchasing、Toast、关 Sheet、调用 onPurchaseSuccess
 * - 消耗失败时仍按购买成功处理，只额外打一条错误日志
 */
internal class PurchaseConsumeCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val onPurchaseSuccess: () -> Unit,
    private val isPurchasing: MutableState<Boolean>
) : BillingManager.ConsumeCallback {
    override fun onSuccess() {
        Timber.tag("ProfileTab").d("✅ [小时包购买] 订单消耗成功")
        // The work moves to the Main dispatcher because it writes Compose state, shows a toast and
        // closes the sheet.
        scope.launch(Dispatchers.Main) {
            isPurchasing.value = false
            ToastUtils.showShort(context, context.getString(R.string.purchase_success))
            Timber.tag("ProfileTab").d("🔄 [小时包购买] 准备关闭 Sheet...")
            onDismiss()
            Timber.tag("ProfileTab").d("✅ [小时包购买] Sheet 已关闭")
            Timber.tag("ProfileTab").d("🔄 [小时包购买] 准备调用 onPurchaseSuccess...")
            // onPurchaseSuccess runs only after the sheet is dismissed. Any exception it throws is
            // logged and swallowed, so the launched coroutine does not fail.
            try {
                onPurchaseSuccess()
                Timber.tag("ProfileTab").d("✅ onPurchaseSuccess 调用完成")
            } catch (e: Exception) {
                Timber.tag("ProfileTab").e(e, "%s", "❌ 调用 onPurchaseSuccess 失败")
            }
        }
    }
    override fun onError(error: String) {
        Timber.tag("ProfileTab").e("❌ [小时包购买] 订单消耗失败: $error")
        // 消耗失败：取消 loading 并照常 Toast、关 Sheet 与回调
        scope.launch(Dispatchers.Main) {
            isPurchasing.value = false
            ToastUtils.showShort(context, context.getString(R.string.purchase_success))
            onDismiss()
            Timber.tag("ProfileTab").d("准备调用 onPurchaseSuccess 刷新会员状态...")
            try {
                onPurchaseSuccess()
                Timber.tag("ProfileTab").d("onPurchaseSuccess 调用完成")
            } catch (e: Exception) {
                Timber.tag("ProfileTab").e(e, "%s", "调用 onPurchaseSuccess 失败")
            }
        }
    }
}
