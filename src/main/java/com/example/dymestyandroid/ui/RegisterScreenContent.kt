/*
 * Renders the form for registering or setting a new password, driven by an integer mode. Mode 0
 * shows the register labels and the terms checkbox, mode 2 locks the email field, and any other
 * value keeps the email editable without the terms row. The class holds no state of its own: every
 * field value lives in MutableState holders passed in by the caller, so edits write back into the
 * caller's state and trigger recomposition there. The submit button stays disabled until local
 * checks pass, and a tap must then clear the loading, network and password-rule gates before the
 * view model's submit runs. A LaunchedEffect keyed on the success flag calls navigateAfterRegister
 * on first composition and again each time that flag changes.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.MultiLanguageTermsAndPrivacyText
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.state.RegisterUiState
import com.example.dymestyandroid.ui.theme.textTertiary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.PasswordRules
import androidx.compose.foundation.layout.PaddingValues

/**
 * Called like a composable function through the operator invoke. This code compares mode only
 * against 0 and 2.
 */
private class RegisterScreenContent(
    private val mode: Int,
    private val uiState: State<RegisterUiState>,
    private val context: Context,
    private val viewModel: RegisterViewModel,
    private val navController: NavController,
    private val emailState: MutableState<String>,
    private val codeState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val passwordVisibleState: MutableState<Boolean>,
    private val confirmPasswordState: MutableState<String>,
    private val confirmPasswordVisibleState: MutableState<Boolean>,
    private val agreedState: MutableState<Boolean>,
    private val showPasswordRuleDialogState: MutableState<Boolean>,
) {
    /**
     * innerPadding is applied first so the content clears the caller's insets, and the page
     * paddings are then added inside that area.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(
                    horizontal = pageContentHorizontalPadding,
                    vertical = pageContentTopSpacing
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(8.dp))

            // The readOnly flag and the guard in onValueChange both key on mode 2, so emailState
            // is never written in that mode even if the field emits a change.
            IconInputField(
                label = stringResource(R.string.common_email),
                value = emailState.value,
                onValueChange = { new ->
                    // In mode 2 the email is read-only
                    if (mode != 2) emailState.value = new
                },
                placeholder = stringResource(R.string.common_email_placeholder),
                readOnly = (mode == 2)
            )

            Spacer(modifier = Modifier.height(16.dp))

            // SendCodeButton receives the email holder itself rather than a String snapshot, along
            // with mode and uiState.
            IconInputField(
                label = stringResource(R.string.common_verification_code),
                value = codeState.value,
                onValueChange = { codeState.value = it },
                placeholder = stringResource(R.string.common_verification_code_placeholder),
                trailingContent = {
                    SendCodeButton(
                        ctx = context,
                        viewModel = viewModel,
                        mode = mode,
                        email = emailState,
                        uiState = uiState
                    )
                }
            )
            Spacer(modifier = Modifier.height(16.dp))

            // Only mode 0 uses the plain password wording. Every other mode shows the new-password
            // labels.
            IconInputField(
                label = stringResource(if (mode == 0) R.string.common_password else R.string.common_new_password),
                value = passwordState.value,
                onValueChange = { passwordState.value = it },
                placeholder = stringResource(R.string.common_password_placeholder),
                isPassword = true,
                isVisible = passwordVisibleState.value,
                onToggleVisibility = { passwordVisibleState.value = !passwordVisibleState.value }
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Each password field has its own visibility flag, so toggling one leaves the other as
            // it was.
            IconInputField(
                label = stringResource(if (mode == 0) R.string.common_confirm_password else R.string.common_confirm_new_password),
                value = confirmPasswordState.value,
                onValueChange = { confirmPasswordState.value = it },
                placeholder = stringResource(R.string.common_confirm_password_placeholder),
                isPassword = true,
                isVisible = confirmPasswordVisibleState.value,
                onToggleVisibility = {
                    confirmPasswordVisibleState.value = !confirmPasswordVisibleState.value
                }
            )

            // The terms row exists only in mode 0, which matches the enabled check below that
            // requires agreement only in that mode.
            if (mode == 0) {
                Spacer(modifier = Modifier.height(16.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox image is chosen from agreedState on each recomposition, so
                    // flipping the state swaps the icon.
                    val iconRes =
                        if (agreedState.value) R.drawable.icon_choice_sel
                        else R.drawable.icon_choice_nor

                    Image(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = with(UiUtil) {
                            // noRippleClick comes from UiUtil, which is why this modifier chain is
                            // built inside with(UiUtil). Tapping the 14 dp icon flips agreedState.
                            Modifier
                                .size(14.dp)
                                .noRippleClick {
                                    agreedState.value = !agreedState.value
                                }
                        }
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    // In onLinkClick, the url is percent-encoded with Uri.encode so characters
                    // such as & or ? inside it cannot break the webview route's query string. The
                    // title is inserted without encoding.
                    MultiLanguageTermsAndPrivacyText(
                        textRes = R.string.auth_agree_terms_privacy,
                        firstLabelRes = R.string.auth_terms_of_service,
                        secondLabelRes = R.string.auth_privacy_policy,
                        tosTagRes = R.string.auth_terms_of_service_url,
                        privacyTagRes = R.string.auth_privacy_policy_url,
                        style = LocalTextStyle.current.copy(fontSize = 12.sp),
                        textColor = Color.Gray,
                        linkColor = textTertiary,
                        onLinkClick = { title, url ->
                            val encodedUrl = Uri.encode(url)
                            navController.navigate("webview?title=${title}&url=${encodedUrl}")
                        }
                    )
                }
            }

            // The weight-1 spacer takes up the leftover height, which pushes the submit button to
            // the bottom of the column.
            Spacer(modifier = Modifier.weight(1f))

            // This is recomputed on every recomposition. For example, a valid email, matching
            // passwords "abc" and "abc", and code "123" give true in mode 1 without agreement,
            // while mode 0 also needs agreedState to be true. Password strength is not checked
            // here, only when the button is tapped.
            val enabled = isValidEmail(emailState.value) &&
                passwordState.value.isNotBlank() &&
                passwordState.value == confirmPasswordState.value &&
                codeState.value.isNotBlank() &&
                (if (mode == 0) agreedState.value else true)

            // The button is also disabled and shows loading while a request runs. The order inside
            // onClick matters: loading is checked first, then the network, then the password
            // rules, so a failing gate never reaches submit.
            AppButton(
                text = stringResource(R.string.common_submit),
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = enabled && !uiState.value.loading,
                loading = uiState.value.loading,
                type = AppButtonType.PRIMARY,
                onClick = {
                    // Ignore taps while a submission is in progress
                    if (uiState.value.loading) return@AppButton
                    if (!requireNetworkForAuth(context)) return@AppButton
                    if (!PasswordRules.meetsSetPasswordRules(passwordState.value)) {
                        // A password that fails the rules opens the rule dialog and returns
                        // without submitting. All field values are kept.
                        showPasswordRuleDialogState.value = true
                        return@AppButton
                    }
                    viewModel.submit(
                        isRegister = (mode == 0),
                        mail = emailState.value,
                        code = codeState.value,
                        pwd = passwordState.value
                    )
                }
            )

            // Because it is keyed on success, the effect is cancelled and restarted whenever that
            // flag flips, and it also runs once when first composed. navigateAfterRegister gets
            // the state holder, mode, context and navController.
            LaunchedEffect(uiState.value.success) {
                navigateAfterRegister(
                    mode = mode,
                    ctx = context,
                    navController = navController,
                    uiState = uiState
                )
            }

            // This leaves a small gap below the button, inside the column's vertical padding.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }

}
