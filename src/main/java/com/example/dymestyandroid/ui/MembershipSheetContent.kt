/*
 * Shows the membership bottom sheet body as a box of fixed height. The box holds, from bottom to
 * top, a cropped background image, a scrollable content area with a scrollbar, and a close button
 * in the top-right corner. The class keeps the caller's inputs and MutableState objects and hands
 * the same references to MembershipBottomSheetScrollContent. Because that content gets these state
 * objects, its changes reach the caller's state directly. The dismiss callback is used by both the
 * content and the close button.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SubscriptionPurchaseGuardResponse
import com.example.dymestyandroid.api.UserVipPackage
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionPlan
import com.example.dymestyandroid.billing.SubscriptionSku
import com.example.dymestyandroid.billing.YearOrMonth
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.utils.UiUtil

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState parameters belong to the caller, so the plan, the year or month choice, the
 * prices, the button state and the guard dialog data survive when this object is rebuilt.
 */
internal class MembershipSheetContent(
    private val maxSheetHeight: Dp,
    private val onDismissRequest: () -> Unit,
    private val hasVisibleSubscriptionOptions: Boolean,
    private val isCurrentUserVip: Boolean,
    private val currentPackageType: Int?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val selectedSku: SubscriptionSku,
    private val currentUserTier: String,
    private val activity: ComponentActivity,
    private val navController: NavHostController,
    private val selectedPlanState: MutableState<SubscriptionPlan>,
    private val yearOrMonthState: MutableState<YearOrMonth>,
    private val vipPackagesState: MutableState<List<UserVipPackage>>,
    private val playPricesState: MutableState<Map<String, PlayLocalizedPrice>>,
    private val isButtonEnabledState: MutableState<Boolean>,
    private val isCheckingGuardState: MutableState<Boolean>,
    private val guardDialogDataState: MutableState<SubscriptionPurchaseGuardResponse?>,
    private val buttonTextState: MutableState<String>
) {
    /**
     * This is an operator extension on ColumnScope, so it can only be called as content() where a
     * ColumnScope receiver exists, such as inside a Column; the body itself uses nothing from that
     * scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // A fixed height keeps the sheet from growing with its content, and the scroll area inside
        // takes up any overflow.
        Box(modifier = Modifier.fillMaxWidth().height(maxSheetHeight)) {
            // As the first child this image is drawn beneath everything else, and Crop fills the
            // box while clipping whatever falls outside it.
            Image(
                painter = painterResource(id = R.drawable.plan_bg),
                contentDescription = "Membership Background",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            
            // Scrollable content
            val sheetListState = rememberScrollState()
            // The scrollbar and the content share one remembered ScrollState, so the scrollbar
            // follows the content and the scroll position survives recomposition.
            WithVerticalScrollbar(
                scrollState = sheetListState,
                modifier = Modifier.fillMaxSize()
            ) {
                // Several names change on the way through: ctx becomes context, isCurrentUserVip
                // becomes isCurrentUserVIP, and each *State becomes a *Delegate parameter.
                MembershipBottomSheetScrollContent(
                    scrollState = sheetListState,
                    hasVisibleSubscriptionOptions = hasVisibleSubscriptionOptions,
                    isCurrentUserVIP = isCurrentUserVip,
                    currentPackageType = currentPackageType,
                    scope = scope,
                    context = ctx,
                    selectedSku = selectedSku,
                    currentUserTier = currentUserTier,
                    activity = activity,
                    navController = navController,
                    onDismissRequest = onDismissRequest,
                    selectedPlanDelegate = selectedPlanState,
                    yearOrMonthDelegate = yearOrMonthState,
                    vipPackagesDelegate = vipPackagesState,
                    playPricesDelegate = playPricesState,
                    isButtonEnabledDelegate = isButtonEnabledState,
                    isCheckingGuardDelegate = isCheckingGuardState,
                    guardDialogDataDelegate = guardDialogDataState,
                    buttonTextDelegate = buttonTextState
                )
            }

            // Close button
            Image(
                painter = painterResource(id = R.drawable.plan_wrong),
                contentDescription = "Close",
                contentScale = ContentScale.Fit,
                modifier = with(UiUtil) {
                    // with(UiUtil) brings noRippleClick into scope, and because it comes after
                    // size, only the 24dp icon responds to taps. As the last Box child, the button
                    // is drawn above the scroll area.
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 16.dp, end = 16.dp)
                        .size(24.dp)
                        .noRippleClick { onDismissRequest() }
                }
            )
        }
    }
}
