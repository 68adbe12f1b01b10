/*
 * Builds the body of the membership purchase sheet as a fixed-height stack of a cropped
 * background, a scrollable area, a close icon and a guard dialog. The function owns no state of
 * its own. Every MutableState holder, plus the scope, context and activity, comes from the caller
 * and passes unchanged to membershipScrollContent, so the scroll content reads and writes the same
 * holders the caller sees. The close icon and the scroll content report dismissal through the same
 * onDismiss callback. The guard dialog is emitted after the Box rather than inside it, and only
 * guardResponseState drives it.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SubscriptionPurchaseGuardResponse
import com.example.dymestyandroid.billing.SubscriptionPlan
import com.example.dymestyandroid.billing.SubscriptionSku
import com.example.dymestyandroid.billing.YearOrMonth
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.utils.UiUtil
import kotlinx.coroutines.CoroutineScope

// Sheet content: background, scrollable body, close button and the purchase guard dialog.
@Composable
private fun membershipSheetContent(
    height: Dp,
    onDismiss: () -> Unit,
    isPromoted: Boolean,
    isRestored: Boolean,
    tierIndex: Int?,
    scope: CoroutineScope,
    context: Context,
    sku: SubscriptionSku,
    productId: String?,
    activity: ComponentActivity?,
    controller: NavHostController?,
    paymentInProgress: MutableState<Boolean>,
    agreedToTerms: MutableState<Boolean>,
    dialogShown: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    plan: MutableState<SubscriptionPlan>,
    billingCycle: MutableState<YearOrMonth>,
    guardResponseState: MutableState<SubscriptionPurchaseGuardResponse?>,
    errorMessage: MutableState<String?>,
) {
    // The Box fills its parent's width and is exactly height tall. Its children stack in
    // declaration order, so later ones draw above earlier ones, and each starts at the top-left
    // unless it sets its own alignment.
    Box(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.TopStart,
    ) {
        // Background image spans the whole sheet; the scrollable content is drawn on top of it.
        Image(
            painter = painterResource(R.drawable.plan_bg),
            contentDescription = "Membership Background",
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // This scroll state goes to both the scrollbar wrapper and the content, so the scrollbar
        // follows the content's position. Because it is remembered, the offset survives
        // recomposition.
        val scrollState = rememberScrollState()
        WithVerticalScrollbar(
            scrollState = scrollState,
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
        ) {
            // Each state holder is forwarded as the holder object, not its current value. Writes
            // made inside the content therefore reach the caller and the guard dialog below.
            membershipScrollContent(
            scrollState = scrollState,
            isPromoted = isPromoted,
            isRestored = isRestored,
            tierIndex = tierIndex,
            scope = scope,
            context = context,
            sku = sku,
            productId = productId,
            activity = activity,
            controller = controller,
            onDismiss = onDismiss,
            paymentInProgress = paymentInProgress,
            agreedToTerms = agreedToTerms,
            dialogShown = dialogShown,
            restoring = restoring,
            plan = plan,
            billingCycle = billingCycle,
            guardResponseState = guardResponseState,
            errorMessage = errorMessage,
        )
        }
        // The close icon is declared after the scroll area, so it draws on top of it and stays
        // pinned to the top-right corner while the content scrolls. Its click calls the same
        // onDismiss that the scroll content receives.
        Image(
            painter = painterResource(R.drawable.plan_wrong),
            contentDescription = "Close",
            modifier = UiUtil.noRippleClick(
                androidx.compose.ui.Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 16.dp, end = 16.dp)
                    .size(24.dp)
            ) { onDismiss() },
            contentScale = ContentScale.Fit
        )
    }

    // Purchase guard dialog for the current guard response; dismissing it clears the response.
    SubscriptionPurchaseGuardDialog(
        guard = guardResponseState.value,
        onDismiss = remember { { guardResponseState.value = null } },
    )
}
