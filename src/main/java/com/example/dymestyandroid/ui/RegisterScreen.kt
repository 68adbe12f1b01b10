/*
 * Draws one form that serves three flows chosen by an integer mode: 0 registers a new account, 1
 * resets a forgotten password, and any other value changes the password of the stored user. The
 * screen keeps the typed text in its own remembered state. A RegisterViewModel exposes a uiState
 * with toast, countdown, sending, loading, success and dialog flags; the screen reads it and calls
 * sendCode, submit, clearToast and dismissEmailNotFoundDialog on the model. IconInputField draws
 * each labelled glass input. Two private helpers gate sending and submitting on email format and
 * network availability, and where the screen navigates after success depends on the mode.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.rememberUpdatedState
import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.repository.AuthRepository
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.MultiLanguageTermsAndPrivacyText
import com.example.dymestyandroid.ui.components.common.AppButton
import com.example.dymestyandroid.ui.components.common.AppButtonType
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textTertiary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.utils.PasswordRules
import com.example.dymestyandroid.utils.ToastUtils

/**
 * Entry composable for the register, forgot-password and change-password flows; prefillEmail seeds
 * the email field, and the default viewModel is built from the application context and an
 * AuthRepository over ApiProvider.service.
 */
@Composable
fun RegisterScreen(
    mode: Int,
    navController: NavController,
    prefillEmail: String = "",
    viewModel: RegisterViewModel = run {
        val application = LocalContext.current.applicationContext as Application
        // The remember call has no keys, so one model instance lives as long as this call site
        // stays in composition and is never rebuilt on recomposition.
        remember {
            RegisterViewModel(application, AuthRepository(ApiProvider.service))
        }
    }
) {
    val context = LocalContext.current
    // Filled only in mode 2 by the effect further down; other modes leave it null.
    var currentUser by remember { mutableStateOf<UserPrefs.User?>(null) }
    // Starts from prefillEmail, which the email-not-found dialog supplies through the register
    // route's email query.
    var email by remember { mutableStateOf(prefillEmail) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var confirmVisible by remember { mutableStateOf(false) }
    // Checked only when mode is 0; the other flows ignore it in the canContinue expression.
    var agreed by remember { mutableStateOf(false) }
    // Set when a tapped submit fails PasswordRules, so the rule text is shown instead of calling
    // the model.
    var showRuleDialog by remember { mutableStateOf(false) }

    val uiState by viewModel.uiState.collectAsState()

    // UI Side Effects
    LaunchedEffect(uiState.toast) {
        // The effect is keyed on the toast, so each message shows once; clearing it to null lets
        // an identical message shown later change the key again and show again.
        uiState.toast?.let {
            ToastUtils.showShort(context, it)
            viewModel.clearToast()
        }
    }

    // On confirm, the screen opens the register route with the trimmed email URL-encoded as a
    // query value, so characters such as '+' or '&' cannot break the query.
    ConfirmDialog(
        visible = uiState.showEmailNotFoundDialog,
        onConfirm = {
            viewModel.dismissEmailNotFoundDialog()
            val currentRoute = navController.currentDestination?.route
            val target = if (email.isNotBlank()) "register?email=" + Uri.encode(email.trim()) else "register"
            navController.navigate(target) {
                // When the current destination has no route, the screen navigates without popping
                // anything; otherwise the current screen is removed so back does not return to it.
                if (currentRoute != null) {
                    popUpTo(currentRoute) { inclusive = true }
                }
            }
        },
        onDismiss = { viewModel.dismissEmailNotFoundDialog() },
        title = stringResource(R.string.auth_email_not_found_title),
        message = stringResource(R.string.auth_email_not_found_message),
        confirmText = stringResource(R.string.auth_sign_up),
        dismissText = stringResource(R.string.common_cancel)
    )

    // Shown with an empty title; closing it only resets the local flag, so the user keeps their
    // typed password to edit.
    GlobalAlertDialog(
        visible = showRuleDialog,
        titleText = "",
        message = stringResource(id = R.string.auth_password_rule_message),
        confirmText = stringResource(id = R.string.common_close),
        onDismiss = { showRuleDialog = false }
    )

    // In mode 2 the email comes from the saved user, or becomes empty if none is stored; since
    // that field is read-only there, it is the only email this mode can submit.
    LaunchedEffect(mode, context) {
        if (mode == 2) {
            currentUser = UserPrefs.loadUser(context)
            email = currentUser?.email ?: ""
        }
    }

    // Mode 0 and 1 get their own titles; every other value, including 2, shows the change-password
    // title.
    val title = when(mode) {
        0 -> stringResource(id = R.string.auth_register_title)
        1 -> stringResource(id = R.string.auth_forget_password_title)
        else -> stringResource(id = R.string.profile_change_password)
    }

    PageScaffold(
        title = title,
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(
                    start = pageContentHorizontalPadding,
                    top = pageContentTopSpacing,
                    end = pageContentHorizontalPadding,
                    bottom = pageContentBottomPadding
                )
        ) {
            // In mode 2 the field is both disabled and given a change handler that ignores input,
            // so the loaded email cannot be edited.
            IconInputField(
                label = stringResource(id = R.string.common_email),
                value = email,
                onValueChange = { if(mode != 2) email = it },
                placeholder = stringResource(id = R.string.common_email_placeholder),
                readOnly = mode == 2
            )

            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // The send button is enabled only when the email passes isValidEmail, the countdown is
            // 0 and no send is running; during a countdown of 42 its label reads "42s". The second
            // argument to sendCode is true only in mode 0.
            IconInputField(
                label = stringResource(id = R.string.common_verification_code),
                value = code,
                onValueChange = { code = it },
                placeholder = stringResource(id = R.string.common_verification_code_placeholder),
                trailingContent = {
                    val isEmailEnabled = isValidEmail(email)
                    val canSend = isEmailEnabled && uiState.countdown == 0
                    AppButton(
                        text = if (uiState.countdown == 0) stringResource(id = R.string.common_send) else "${uiState.countdown}s",
                        onClick = {
                            if (!requireNetworkForAuth(context)) return@AppButton
                            viewModel.sendCode(email, mode == 0)
                        },
                        modifier = Modifier.height(40.dp),
                        type = AppButtonType.TEXT,
                        enabled = canSend && !uiState.sending
                    )
                }
            )

            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // Mode 0 labels this as the password; the reset and change flows label it as the new
            // password.
            IconInputField(
                label = stringResource(id = if(mode==0) R.string.common_password else R.string.common_new_password),
                value = password,
                onValueChange = { password = it },
                placeholder = stringResource(id = R.string.common_password_placeholder),
                isPassword = true,
                isVisible = passwordVisible,
                onToggleVisibility = { passwordVisible = !passwordVisible }
            )

            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            IconInputField(
                label = stringResource(id = if(mode==0) R.string.common_confirm_password else R.string.common_confirm_new_password),
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                placeholder = stringResource(id = R.string.common_confirm_password_placeholder),
                isPassword = true,
                isVisible = confirmVisible,
                onToggleVisibility = { confirmVisible = !confirmVisible }
            )

            // The agreement row exists only in mode 0; tapping the 14dp icon flips agreed and
            // swaps the selected and unselected drawables.
            if (mode == 0) {
                Spacer(modifier = Modifier.height(AppDimens.componentGap))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(id = if (agreed) R.drawable.icon_choice_sel else R.drawable.icon_choice_nor),
                        contentDescription = null,
                        modifier = Modifier
                            .size(14.dp)
                            .noRippleClick { agreed = !agreed }
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    val baseStyle = LocalTextStyle.current.copy(fontSize = 12.sp)
                    val linkColor = Color.Gray
                    val baseColor = textTertiary

                    // Links open the webview route with the URL encoded, so its own '?' and '&' do
                    // not split the outer query; the title is inserted as given.
                    MultiLanguageTermsAndPrivacyText(
                        textRes = R.string.auth_agree_terms_privacy,
                        firstLabelRes = R.string.auth_terms_of_service,
                        secondLabelRes = R.string.auth_privacy_policy,
                        tosTagRes = R.string.auth_terms_of_service_url,
                        privacyTagRes = R.string.auth_privacy_policy_url,
                        style = baseStyle,
                        linkColor = linkColor,
                        textColor = baseColor,
                        onLinkClick = { title, url ->
                             navController.navigate("webview?title=$title&url=${Uri.encode(url)}")
                        }
                    )
                }
            }

            // The weighted spacer takes the leftover height, which keeps the confirm capsule at
            // the bottom of the column.
            Spacer(modifier = Modifier.weight(1f))

            val isEmailValid = isValidEmail(email)
            // For example, in mode 1 a valid email, code "1234" and password "abc" in both fields
            // gives true whatever agreed holds, while "abc" against "abd" gives false; password
            // strength is not checked here but only on tap.
            val canContinue = isEmailValid && password.isNotBlank() && password == confirmPassword && code.isNotBlank() && (mode != 0 || agreed) && !uiState.loading
            // When the form is incomplete, the capsule is drawn at half opacity and gets no click
            // modifier at all, so taps do nothing.
            GlassCapsule(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .alpha(if (canContinue) 1f else 0.5f)
                    .then(
                        if (canContinue) Modifier.noRippleClick {
                            // Loading is checked again at tap time. The network check and then the
                            // password-rule check run before submit. Only the first password is
                            // sent, because canContinue has already required the confirm field to
                            // match.
                            if (!uiState.loading) {
                                if (!requireNetworkForAuth(context)) return@noRippleClick
                                if (!PasswordRules.meetsSetPasswordRules(password)) {
                                    showRuleDialog = true
                                } else {
                                    viewModel.submit(mode == 0, email, code, password)
                                }
                            }
                        } else Modifier
                    ),
                cornerRadius = 50.dp
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // While a request is running, a small spinner takes the place of the confirm
                    // label.
                    if (uiState.loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = textPrimary,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(text = stringResource(id = R.string.common_confirm), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Normal)
                    }
                }
            }

            // UI Mode Side Effects (Success Navigation)
            val uiStateHolder = rememberUpdatedState(uiState)
            LaunchedEffect(uiState.success) {
                // Only an explicit true acts, so null or false success values do nothing; the
                // effect runs again only when success changes.
                if (uiState.success == true) {
                    // Only the forgot-password flow shows a toast before leaving the screen.
                    if (mode == 1) {
                         ToastUtils.showShort(context, R.string.auth_modify_password_success)
                    }
                    // Registration goes on through navigateAfterRegister (personal configs synced,
                    // then the profile gate or main, popping login); the other modes go to main and
                    // pop register, so back cannot return to the finished form.
                    navigateAfterRegister(mode, context, navController, uiStateHolder)
                }
            }

            // Small gap below the confirm capsule.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * Draws an optional label above a 52dp glass row holding an optional icon, a single-line text
 * field, an eye toggle for password fields and optional trailing content. readOnly maps to a
 * disabled field, which cannot be focused or edited. Password text is masked unless isVisible is
 * true.
 */
@Composable
fun IconInputField(
    label: String = "",
    icon: Int? = null,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    isPassword: Boolean = false,
    isVisible: Boolean = false,
    onToggleVisibility: (() -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    readOnly: Boolean = false
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // An empty label skips the text, but the spacer below is still drawn, so unlabelled fields
        // keep the same gap.
        if (label.isNotEmpty()) {
            Text(
                text = label, 
                color = textPrimary, 
                fontSize = 14.sp, 
                fontWeight = FontWeight.Normal, 
                modifier = Modifier.padding(bottom = 6.dp, start = 4.dp)
            )
        }
        Spacer(modifier = Modifier.height(AppDimens.componentGap))

         LiquidGlassSurface(modifier = Modifier.fillMaxWidth().height(52.dp), cornerRadius = 16.dp) {
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = pageContentHorizontalPadding),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (icon != null) {
                    Image(painter = painterResource(id = icon), contentDescription = null, modifier = Modifier.size(20.dp).padding(end = 8.dp))
                }
                
                Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                    val textStyle = LocalTextStyle.current.copy(color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Normal)
                    // The field fills the weighted box, so the icon, toggle and trailing content
                    // take only the width they need.
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = textStyle,
                        singleLine = true,
                        enabled = !readOnly,
                        visualTransformation = if (isPassword && !isVisible) PasswordVisualTransformation() else VisualTransformation.None,
                        cursorBrush = androidx.compose.ui.graphics.SolidColor(textPrimary),
                        decorationBox = { innerTextField ->
                            if (value.isEmpty()) {
                                // The placeholder is drawn only while the value is empty, in the
                                // same box and underneath the inner text field, so the cursor
                                // still appears on top of it.
                                Text(
                                    text = placeholder,
                                    color = Color.LightGray,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal
                                )
                            }
                            innerTextField()
                        }
                    )
                }

                // The toggle shows only for password fields that also have a callback; icon_show
                // is drawn while the text is visible and icon_hide while it is masked.
                if (isPassword && onToggleVisibility != null) {
                    IconButton(onClick = onToggleVisibility, modifier = Modifier.size(20.dp)) {
                        Image(painter = painterResource(id = if (isVisible) R.drawable.icon_show else R.drawable.icon_hide), contentDescription = null)
                    }
                }
                
                // The 4dp gap is added only when trailing content exists, such as the send-code
                // button.
                if (trailingContent != null) {
                    Spacer(modifier = Modifier.width(4.dp))
                    trailingContent()
                }
            }
        }
    }
}

internal fun isValidEmail(value: String): Boolean {
    return value.isNotBlank() && android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches()
}

/**
 * Returns true when a network is available; otherwise shows the network-required toast and returns
 * false, and callers then stop before calling the view model.
 */
internal fun requireNetworkForAuth(context: Context): Boolean {
    if (NetworkUtils.isNetworkAvailable(context)) return true
    ToastUtils.showShort(context, R.string.login_network_required)
    return false
}
