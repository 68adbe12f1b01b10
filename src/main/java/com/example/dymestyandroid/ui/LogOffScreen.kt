/*
 * Shows the account-deletion screen, where a danger button stays locked behind a nine-second
 * countdown, then opens a confirmation dialog whose confirm action sends the deactivate request
 * for the remembered user. The flow is one way: button, ConfirmDialog, onDeactivateConfirmed, and
 * on success Google sign-out, local session clearing, and the final AppDialog, whose confirm
 * resets navigation to the login route. Compose state held with remember (countdown, the two
 * dialog flags and uiState) is shared by the dialogs, the callback and the button, so changing any
 * flag recomposes the screen.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.deactivateBody
import com.example.dymestyandroid.auth.AuthSession
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.AppDialog
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.state.rememberSimpleUiState
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.utils.ApiCallUtils
import com.example.dymestyandroid.utils.UserDataUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

/**
 * Public entry point that hands the nav controller to the private content composable.
 */
@Composable
fun LogOffScreen(navController: NavHostController) {
    LogOffScreenContent(navController)
}

/**
 * Builds all state, both dialogs and the page layout, so the dialogs and the button callbacks read
 * and write the same remembered values.
 */
@Composable
private fun LogOffScreenContent(navController: NavHostController) {
    // Seconds left before the submit button unlocks
    var countdown by remember { mutableStateOf(9) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var showConfirmDialog by remember { mutableStateOf(false) }
    var showLogOffDialog by remember { mutableStateOf(false) }
    var deactivateRequested by remember { mutableStateOf(false) }

    val uiState = rememberSimpleUiState()
    // The loading flag of uiState, the same state object passed to executeSimple below, drives
    // both the button spinner and the lock on resubmitting.
    val isSubmitting = uiState.current.loading
    // The button is clickable only when the countdown has reached zero and no request is in
    // flight, so a second tap cannot start a second deactivate call.
    val submitEnabled = (countdown == 0) && !isSubmitting

    val (user, _) = UserDataUtils.rememberUser(context)
    
    // The Unit key makes this loop start once when the screen enters composition. It ticks 9, 8 …
    // 0, one per second, so the button unlocks after about nine seconds. Because countdown is kept
    // with remember, the timer starts again from 9 if the screen leaves composition and comes
    // back.
    LaunchedEffect(Unit) {
        while (countdown > 0) {
            delay(1000L)
            countdown--
        }
    }

    // Shown only after a successful deactivation. Dismissing it just hides it, while confirming it
    // is the step that leaves the screen.
    AppDialog(
        visible = showLogOffDialog,
        onDismiss = {
            showLogOffDialog = false
        },
        message = stringResource(R.string.log_off_have),
        confirmText = stringResource(R.string.common_close),
        onConfirm = {
            showLogOffDialog = false
            navController.navigate("login") {
                // popUpTo(0) with inclusive pops every destination, so Back cannot return from
                // login into the profile screens of the deactivated account.
                popUpTo(0) { inclusive = true }
            }
        },
    )

    // Runs when the user confirms in ConfirmDialog. With no user loaded there is no id to send, so
    // it logs and goes to login instead of calling the API.
    val onDeactivateConfirmed: () -> Unit = {
        if (user == null) {
            Timber.tag("LogOffScreen").w("user is null when deactivate clicked")
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        } else if (!deactivateRequested) {
            // The request is started in the composable's coroutine scope, so leaving the screen
            // cancels work still in progress.
            deactivateRequested = true
            scope.launch {
                ApiCallUtils.executeSimple(
                    scope = scope,
                    uiState = uiState,
                    apiCall = { ApiProvider.service.deactivate(deactivateBody(uid = user.id)) },
                    onSuccess = {
                        launch {
                            // Sign-out is awaited before the local session is cleared and the
                            // dialogs switch. The dialog swap therefore happens only after both
                            // steps finish, and if the await throws, the steps after it do not
                            // run.
                            GoogleSignIn.getClient(
                                context,
                                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build(),
                            ).signOut().await()
                            AuthSession.clearLocalSession(context)
                            showConfirmDialog = false
                            // Hiding the confirmation and showing the notice in the same block
                            // means the two dialogs are never both visible.
                            showLogOffDialog = true
                        }
                    },
                    onError = { message ->
                        Timber.tag("LogOffScreen").e("deactivate failed: $message")
                        deactivateRequested = false
                    },
                )
            }
        }
    }

    // Opened by the submit button. Its confirm action starts deactivation and does not close the
    // dialog; only the success path closes it.
    ConfirmDialog(
        visible = showConfirmDialog,
        onConfirm = onDeactivateConfirmed,
        onDismiss = { showConfirmDialog = false },
        message = stringResource(R.string.log_off),
        confirmText = stringResource(R.string.common_confirm),
        dismissText = stringResource(R.string.common_cancel),
    )

    PageScaffold(
        title = stringResource(R.string.profile_delete_account),
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent,
    ) { pv ->
        Column(
            modifier = Modifier
                .padding(pv)
                .fillMaxSize()
                .padding(
                    start = pageContentHorizontalPadding,
                    end = pageContentHorizontalPadding,
                    top = pageContentTopSpacing,
                    bottom = pageContentBottomPadding,
                )
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The full-width Box centers the warning icon horizontally, while the Column around it
            // aligns its children to the start.
            Box(
                modifier = Modifier.fillMaxWidth(), 
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_error),
                    contentDescription = "Warning",
                    modifier = Modifier.size(36.dp)
                )
            }
            Spacer(modifier = Modifier.height(AppDimens.componentGap))
            Text(
                text = stringResource(R.string.profile_delete_notice),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                textAlign = TextAlign.Center,
                color = primaryBlue,
                fontSize = 18.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = 0.2.sp,
            )
            Spacer(modifier = Modifier.height(AppDimens.componentGap))
            // The two strings are joined into one paragraph, so they share a single wrap and line
            // height.
            Text(
                text = stringResource(R.string.profile_delete_warning) + stringResource(R.string.profile_delete_effects),
                modifier = Modifier.padding(horizontal = 8.dp),
                color = textPrimary,
                fontSize = 13.sp,
                lineHeight = 22.sp,
            )

            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            Column(
                modifier = Modifier.padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BulletLine(stringResource(R.string.profile_delete_effects1))
                Spacer(modifier = Modifier.height(AppDimens.componentGap))
                BulletLine(stringResource(R.string.profile_delete_effects2))
                Spacer(modifier = Modifier.height(AppDimens.componentGap))
                BulletLine(stringResource(R.string.profile_delete_effects3))
            }

            Spacer(modifier = Modifier.height(AppDimens.componentGap))
            // After the fixed spacer, this weighted spacer takes up all leftover height in the
            // Column and pushes the button to the bottom of the page.
            Spacer(modifier = Modifier.weight(1f))
            // The label shows the seconds left only while counting and not submitting. For
            // example, countdown 5 gives the submit text followed by "(5s)". Once the countdown
            // ends, or while a request is loading, it shows the plain text.
            AppButton(
                text = when {
                    isSubmitting -> stringResource(R.string.common_submit)
                    countdown > 0 -> "${stringResource(R.string.common_submit)}(${countdown}s)"
                    else -> stringResource(R.string.common_submit)
                },
                onClick = { showConfirmDialog = true },
                type = AppButtonType.DANGER,
                enabled = submitEnabled,
                loading = isSubmitting,
                fullWidth = true,
            )
        }
    }
}

/**
 * Draws one row of the effects list as a round dot followed by wrapping text.
 */
@Composable
private fun BulletLine(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // RoundedCornerShape(50) rounds each corner by 50 percent, which turns the 10 dp square
        // into a circle.
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(primaryBlue, RoundedCornerShape(50)),
        )
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives the text all width left after the dot and the gap, so long items wrap
        // under themselves and never push the dot out of place.
        Text(
            text = text,
            color = textPrimary,
            fontSize = 13.sp,
            lineHeight = 22.sp,
            modifier = Modifier.weight(1f),
        )
    }
}
