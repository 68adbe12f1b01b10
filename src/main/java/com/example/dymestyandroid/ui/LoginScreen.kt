/*
 * Renders the login screen as a muted, looping background video with the sign-in controls layered
 * on top. The video view also feeds a layer backdrop that the glass-styled controls read.
 * LoginScreen collects the view model's UI state, shows its toasts, and navigates away when that
 * state reports success, guarded by a remembered flag so the navigation does not repeat. Google
 * sign-in gets a credential from Credential Manager, takes the account email from it and hands
 * that to the view model. Email sign-in sends the trimmed email and the password. Both paths
 * require the agreement checkbox and an available network, and LoginButton and CustomTextField are
 * the capsule button and input the form is built from.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.TextureView
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.personal.PersonalConfigHelper
import com.example.dymestyandroid.repository.AuthRepository
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.MultiLanguageTermsAndPrivacyText
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.LocalLayerBackdrop
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.textBlack90
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.utils.ToastUtils
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Navigates to the post-login route and pops the "login" entry with everything above it, so Back
 * cannot return to the login screen. If that call throws, it retries by popping up to the root
 * graph id inclusively, which clears the whole back stack, with launchSingleTop set. A failure of
 * the retry is only logged, so callers never receive a navigation exception from this function.
 */
private suspend fun NavHostController.navigateAfterLogin(destination: String) {
    // NavController calls are expected on the main thread, and switching here lets the function be
    // called from a coroutine on any dispatcher.
    withContext(Dispatchers.Main) {
        try {
            navigate(destination) {
                popUpTo("login") { inclusive = true }
            }
            Timber.tag("LoginScreen").d("✅ 已导航到 $destination")
        } catch (e: Exception) {
            Timber.tag("LoginScreen").e(e, "%s", "❌ 导航失败: destination=$destination")
            // Fallback: clear the whole graph instead of popping to the login route
            try {
                navigate(destination) {
                    popUpTo(graph.id) { inclusive = true }
                    launchSingleTop = true
                }
                Timber.tag("LoginScreen").d("✅ 使用备用方案导航到 $destination")
            } catch (e1: Exception) {
                Timber.tag("LoginScreen").e(e1, "%s", "❌ 备用导航方案也失败: destination=$destination")
            }
        }
    }
}

/**
 * Login screen with a looping background video, Google sign-in and email/password sign-in.
 */
@Composable
fun LoginScreen(
    navController: NavHostController,
    viewModel: LoginViewModel = remember { LoginViewModel(AuthRepository(ApiProvider.service)) }
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when LoginScreen leaves composition, which
    // is why the Google flow below rethrows CancellationException instead of treating it as a
    // failure.
    val scope = rememberCoroutineScope()

    // Every emission recomposes the screen; the toast, success and loading fields of this state
    // drive the effects and the loading indicators below.
    val uiState by viewModel.uiState.collectAsState()

    // The result callback is empty: the permission is requested, but the user's answer does not
    // change anything on this screen.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { }

    // Keyed on Unit, so it runs once each time the screen enters composition. The notification
    // runtime permission exists only from API 33 (TIRAMISU), so older devices skip the request,
    // and so do devices where it is already granted.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // A new non-null message shows a long toast, then clearToast resets the state. Because the
    // value goes back to null, posting the same text again later still changes the key (null to
    // text) and restarts this effect.
    LaunchedEffect(uiState.toast) {
        uiState.toast?.let {
            ToastUtils.showLong(context, it)
            viewModel.clearToast()
        }
    }

    // Returns true when a network is available; otherwise shows a short toast and returns false,
    // so each sign-in path can bail out with a single check before doing any work.
    fun requireNetworkForAuth(context: Context): Boolean {
        if (NetworkUtils.isNetworkAvailable(context)) return true
        ToastUtils.showShort(context, R.string.login_network_required)
        return false
    }

    // Remembered guard so the post-success navigation and config sync are not repeated while
    // uiState.success stays true across recompositions or effect restarts.
    var hasNavigated by remember { mutableStateOf(false) }

    // Resolves profileCompleted from the user in the current state, then from the stored user,
    // then falls back to 1. For example, a null user in state and a stored user with
    // profileCompleted 0 yield 0, and with neither present the value is 1. The mapping to a route
    // is left to UserPrefs.postAuthDestination, navigation runs before the personal config sync,
    // and the guard flag is set last.
    suspend fun navigateAfterAuthSuccess() {
        if (hasNavigated) return
        val profileCompleted = uiState.user?.profileCompleted
            ?: UserPrefs.loadUser(context)?.profileCompleted
            ?: 1
        val destination = UserPrefs.postAuthDestination(profileCompleted)
        Timber.tag("LoginScreen").d("登录成功，导航到 $destination")
        navController.navigateAfterLogin(destination)
        // orEmpty turns a missing user or a null config list into an empty list, so the sync call
        // always receives a non-null list.
        PersonalConfigHelper.syncFromServer(context, uiState.user?.personalConfigs.orEmpty())
        hasNavigated = true
    }

    // Restarts whenever success changes; only a true value with no earlier navigation leads on,
    // and navigateAfterAuthSuccess checks hasNavigated again itself.
    LaunchedEffect(uiState.success) {
        if (uiState.success && !hasNavigated) {
            navigateAfterAuthSuccess()
        }
    }

    // Every sign-in path checks this flag and opens the agreement dialog instead of signing in
    // while it is false.
    var agreed by remember { mutableStateOf(false) }
    // Switches the lower panel from the two entry buttons to the email form; this composable only
    // ever sets it to true, never back to false.
    var showEmailForm by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // Covers the coroutine started by loginWithGoogle, from the Credential Manager prompt through
    // the hand-off to the view model. isLoading is true while either this flag or the view model's
    // loading is set, which disables the buttons and shows spinners.
    var googleAuthInProgress by remember { mutableStateOf(false) }
    val isLoading = googleAuthInProgress || uiState.loading

    // Returns early while a sign-in is running or when offline. Otherwise it builds a Credential
    // Manager request holding a Sign in with Google option for the web client id from resources.
    // It then launches a coroutine that shows the system prompt, checks the credential type,
    // extracts the account email and passes it to the view model. Each failure class gets its own
    // debug stage and toast.
    fun loginWithGoogle() {
        if (isLoading || !requireNetworkForAuth(context)) return
        // The first 8 characters of a random UUID string, which are the hex digits before its
        // first hyphen; they tag every debug stage of this one attempt so attempts can be told
        // apart in logs.
        val loginAttemptId = UUID.randomUUID().toString().take(8)
        val credentialManager = CredentialManager.create(context)
        val googleIdOption = GetSignInWithGoogleOption.Builder(context.getString(R.string.default_web_client_id))
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        // Set before the coroutine starts so the buttons show loading during the system prompt;
        // the finally block always clears it, whatever the outcome.
        googleAuthInProgress = true
        scope.launch(Dispatchers.Main) {
            try {
                GoogleLoginDebug.stage(context, loginAttemptId, "google_auth_start")
                // Suspends while the system account picker is shown; the user dismissing it
                // surfaces as GetCredentialCancellationException.
                val result = credentialManager.getCredential(context, request)
                val credential = result.credential
                GoogleLoginDebug.stage(
                    context,
                    loginAttemptId,
                    "google_credential_received",
                    "type=${credential.javaClass.simpleName}"
                )
                // Sign in with Google returns a CustomCredential of the Google ID token type. Any
                // other credential is rejected here and ends in the generic Exception branch with
                // the login-failed toast.
                if (credential !is CustomCredential ||
                    credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    throw IllegalStateException("Unexpected Google credential type")
                }
                // createFrom parses the credential's data bundle and throws
                // GoogleIdTokenParsingException when it is malformed, which has its own catch
                // branch and toast. The credential id is used as the account email, and an id that
                // is blank after trimming also ends in the generic branch.
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                val googleEmail = googleIdTokenCredential.id.trim()
                if (googleEmail.isEmpty()) {
                    throw IllegalStateException("Google account email is empty")
                }
                GoogleLoginDebug.stage(
                    context,
                    loginAttemptId,
                    "google_credential_parsed",
                    "email=$googleEmail"
                )
                // Hands the email and attempt id to the view model; the server result comes back
                // through uiState, where the success and toast effects above pick it up.
                viewModel.loginWithGoogle(context, googleEmail, loginAttemptId)
            } catch (e: GetCredentialCancellationException) {
                GoogleLoginDebug.stage(context, loginAttemptId, "google_auth_cancelled")
            } catch (e: CancellationException) {
                throw e
            } catch (e: GoogleIdTokenParsingException) {
                GoogleLoginDebug.e(context, "[$loginAttemptId] google_auth_failed stage=parse exception=${e.javaClass.simpleName}", e)
                ToastUtils.showLong(context, R.string.auth_google_parse_failed)
            } catch (e: NoCredentialException) {
                GoogleLoginDebug.e(context, "[$loginAttemptId] google_auth_failed stage=credential exception=${e.javaClass.simpleName}", e)
                ToastUtils.showLong(context, R.string.auth_google_no_credential)
            } catch (e: GetCredentialException) {
                GoogleLoginDebug.e(context, "[$loginAttemptId] google_auth_failed stage=get_credential exception=${e.javaClass.simpleName}", e)
                ToastUtils.showLong(context, R.string.auth_google_sign_in_failed)
            } catch (e: Exception) {
                GoogleLoginDebug.e(context, "[$loginAttemptId] google_auth_failed stage=other exception=${e.javaClass.simpleName}", e)
                ToastUtils.showLong(context, R.string.auth_login_failed)
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons never stay stuck
                // in the loading state after an attempt ends.
                googleAuthInProgress = false
            }
        }
    }

    // Becomes true once the video view has been positioned; playback is held back until then.
    var hasVideoViewLaidOut by remember { mutableStateOf(false) }
    // Created once per composition: muted, looping forever, and prepared immediately so buffering
    // can start before playback is allowed. The android.resource URI addresses the packaged raw
    // resource named welcome by type and name.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.parse("android.resource://${context.packageName}/raw/welcome")))
            repeatMode = Player.REPEAT_MODE_ALL
            volume = 0f
            prepare()
            playWhenReady = false // Synced later
        }
    }
    // Turns playback on after the first layout, so the video starts only once its view has been
    // placed on screen.
    LaunchedEffect(hasVideoViewLaidOut) {
        if (hasVideoViewLaidOut) {
            player.playWhenReady = true
        }
    }
    // Releasing on dispose frees the player's decoders; a released player cannot be reused, and
    // remember builds a fresh one if the screen is composed again.
    DisposableEffect(player) {
        onDispose { player.release() }
    }

    // Glass effect with liquid-glass
    val backdrop = rememberLayerBackdrop()

    Box(Modifier.fillMaxSize()) {
        // Controls the agreement dialog drawn at the end of this Box, above the rest of the
        // screen.
        var showAgreementDialog by remember { mutableStateOf(false) }

        // Background Video with capture for liquid-glass
        AndroidView(
            factory = { ctx ->
                val textureView = TextureView(ctx)
                val container = AspectRatioFrameLayout(ctx).apply {
                    // ZOOM keeps the video's aspect ratio but scales it to fill the whole
                    // container, cropping whatever overflows.
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // The TextureView is the container's only child, at index 0; the onRelease and
                    // update callbacks find it through getChildAt(0). Unlike a SurfaceView, a
                    // TextureView draws as part of the view hierarchy, so the backdrop layer can
                    // capture the video frames.
                    addView(
                        textureView,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                }
                fun updateAspectRatio(videoSize: VideoSize) {
                    // Width and height stay 0 until the player knows the video size, so this check
                    // skips that case and avoids dividing by zero.
                    if (videoSize.width > 0 && videoSize.height > 0) {
                        // For example, a 1080x1920 video with square pixels (ratio 1.0) gives 1080
                        // × 1.0 / 1920 = 0.5625; non-square pixels scale the width by their ratio.
                        val aspectRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                        container.setAspectRatio(aspectRatio)
                    }
                }
                val listener = object : Player.Listener {
                    // Fires whenever the decoded size changes. The listener object is kept in
                    // container.tag so onRelease can remove this exact instance from the player.
                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        updateAspectRatio(videoSize)
                    }
                }
                container.tag = listener
                player.addListener(listener)
                updateAspectRatio(player.videoSize)
                player.setVideoTextureView(textureView)
                container
            },
            modifier = Modifier
                .fillMaxSize()
                .align(Alignment.Center)
                .layerBackdrop(backdrop)
                .onGloballyPositioned { hasVideoViewLaidOut = true },
            onRelease = { container ->
                val listener = container.tag as? Player.Listener
                listener?.let { player.removeListener(it) }
                (container.getChildAt(0) as? TextureView)?.let { player.clearVideoTextureView(it) }
            },
            update = { container ->
                val textureView = container.getChildAt(0) as? TextureView ?: return@AndroidView
                if (player.videoSize.width > 0 && player.videoSize.height > 0) {
                    // Recomputes the ratio with the same formula as the factory and re-attaches
                    // the texture view on each update, keeping the view bound to the player after
                    // recompositions.
                    container.setAspectRatio(
                        player.videoSize.width * player.videoSize.pixelWidthHeightRatio / player.videoSize.height
                    )
                }
                player.setVideoTextureView(textureView)
            }
        )

        // Makes the backdrop available to the glass components inside this Column through
        // LocalLayerBackdrop.
        CompositionLocalProvider(LocalLayerBackdrop provides backdrop) {
            // Navigation bar insets and imePadding keep the bottom controls clear of the system
            // bar and lift them above the keyboard when it opens.
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .imePadding()
                    .padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Fixed gap that places the logo well below the top edge of the screen.
                Spacer(Modifier.height(224.dp))

                Image(
                    painter = painterResource(R.drawable.logo_login),
                    contentDescription = null,
                    modifier = Modifier
                        .width(188.dp)
                        .height(30.dp)
                )
                // This weighted spacer takes all leftover height, pushing the controls to the
                // bottom; it shrinks first when the keyboard's padding reduces the space
                // available.
                Spacer(Modifier.weight(1f).fillMaxWidth())

                Column(
                    Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The two phases swap in place. The email field removes every space as it is
                    // typed, so the trim() at submit time only strips other whitespace.
                    if (!showEmailForm) {
                        // Phase 1: Google + Email Buttons
                        LoginButton(
                            iconRes = R.drawable.login_google,
                            text = stringResource(R.string.auth_login_with_google),
                            enabled = !isLoading,
                            loading = isLoading, // Loading state is reflected here
                            onClick = {
                                if (agreed) {
                                    // Same entry point as the Google button inside the email form;
                                    // without agreement both open the dialog instead.
                                    loginWithGoogle()
                                } else {
                                    showAgreementDialog = true
                                }
                            }
                        )
                        Spacer(Modifier.height(AppDimens.componentGap))
                        LoginButton(
                            iconRes = R.drawable.login_email,
                            text = stringResource(R.string.auth_login_with_email),
                            enabled = !isLoading,
                            onClick = { showEmailForm = true }
                        )
                    } else {
                        // Phase 2: Email Inputs (Replacing Buttons)
                        // Email Input
                        CustomTextField(
                            icon = R.drawable.login_email,
                            value = email,
                            onValueChange = { email = it.replace(" ", "") },
                            placeholder = stringResource(R.string.common_email_placeholder)
                        )

                        Spacer(Modifier.height(AppDimens.componentGap))

                        // Password Input
                        CustomTextField(
                            icon = R.drawable.login_unlock,
                            value = password,
                            onValueChange = { password = it },
                            placeholder = stringResource(R.string.common_password_placeholder),
                            isPassword = true,
                            isVisible = passwordVisible,
                            onToggleVisibility = { passwordVisible = !passwordVisible }
                        )

                        Spacer(Modifier.height(AppDimens.componentGap))

                        // Login Button
                        val canSubmit = email.isNotBlank() && password.isNotBlank()
                        val loginEnabled = canSubmit && !isLoading
                        val loginLoading = uiState.loading || googleAuthInProgress

                        GlassCapsule(
                            Modifier
                                .fillMaxWidth()
                                .height(46.dp)
                                .alpha(if (loginEnabled) 1f else 0.5f)
                                .then(
                                    if (loginEnabled && !loginLoading) {
                                        // The click handler exists only while the button is
                                        // enabled and not loading. Inside, it checks isLoading,
                                        // agreement and the network again, then submits the
                                        // trimmed email and the password exactly as typed, so
                                        // spaces at either end of the password stay part of it.
                                        Modifier.noRippleClick {
                                            if (!isLoading) {
                                                if (canSubmit) {
                                                    if (agreed) {
                                                        if (requireNetworkForAuth(context)) {
                                                            viewModel.login(context, email.trim(), password)
                                                        }
                                                    } else {
                                                        showAgreementDialog = true
                                                    }
                                                } else {
                                                    android.widget.Toast.makeText(
                                                        context,
                                                        context.getString(R.string.auth_email_or_password_empty),
                                                        android.widget.Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }
                                        }
                                    } else {
                                        Modifier
                                    }
                                ),
                            46.dp
                        ) {
                            Box(
                                Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                // The spinner replaces the label while either sign-in path is
                                // running.
                                if (loginLoading) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = textBlack90,
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    Text(
                                        text = stringResource(R.string.auth_login_button),
                                        color = textBlack90,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Normal
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.height(AppDimens.componentGap))

                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap)
                        ) {
                            // Navigates without popping, so Back from the forgot-password screen
                            // returns to this login screen.
                            Text(
                                text = stringResource(R.string.auth_forgot_password),
                                modifier = Modifier
                                    .weight(1f)
                                    .noRippleClick { navController.navigate("forgot") },
                                color = cardBackground,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            // Also pushed on top of the login entry, so Back from registration
                            // comes back here.
                            Text(
                                text = stringResource(R.string.auth_tap_to_register),
                                modifier = Modifier
                                    .weight(1f)
                                    .noRippleClick { navController.navigate("register") },
                                color = cardBackground,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                                textAlign = TextAlign.End,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }

                        Spacer(Modifier.height(AppDimens.componentGap))

                        // The email form also offers Google sign-in, with the same loading,
                        // agreement and network handling as the first phase.
                        LoginButton(
                            iconRes = R.drawable.login_google,
                            text = stringResource(R.string.auth_login_with_google),
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isLoading,
                            loading = isLoading,
                            onClick = {
                                if (agreed) {
                                    loginWithGoogle()
                                } else {
                                    showAgreementDialog = true
                                }
                            }
                        )
                    }

                    // Keeps a constant gap between whichever phase is shown and the agreement row
                    // below.
                    Spacer(Modifier.height(AppDimens.componentGap))
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping the checkbox image toggles agreement; the 30dp size with 5dp padding
                    // leaves a 20dp icon inside a larger tap target.
                    Image(
                        painter = painterResource(if (agreed) R.drawable.icon_choice_sel else R.drawable.icon_choice_nor_w),
                        contentDescription = null,
                        modifier = Modifier
                            .size(30.dp)
                            .padding(5.dp)
                            .noRippleClick { agreed = !agreed }
                    )
                    Spacer(Modifier.width(8.dp))
                    // Derives from the current text style and only shrinks the font, so the other
                    // style settings come from the surrounding theme.
                    val agreeTextStyle = LocalTextStyle.current.copy(fontSize = 12.sp)
                    // A link opens the in-app webview route. The url is Uri-encoded because it is
                    // placed inside that route's query string, where its own characters such as &
                    // or ? would otherwise split the parameters.
                    MultiLanguageTermsAndPrivacyText(
                        textRes = R.string.auth_agree_terms_privacy,
                        firstLabelRes = R.string.auth_terms_of_service,
                        secondLabelRes = R.string.auth_privacy_policy,
                        tosTagRes = R.string.auth_terms_of_service_url,
                        privacyTagRes = R.string.auth_privacy_policy_url,
                        style = agreeTextStyle,
                        textColor = cardBackground,
                        linkColor = cardBackground,
                        onLinkClick = { title, url ->
                            navController.navigate("webview?title=$title&url=${Uri.encode(url)}")
                        }
                    )
                }
                // Bottom margin below the agreement row, added on top of the navigation bar
                // insets.
                Spacer(Modifier.height(40.dp))
            }
        }
        // Confirming sets agreed and closes the dialog but does not resume the sign-in the user
        // tapped, so they must tap the button again; cancelling only closes it.
        if (showAgreementDialog) {
            // Strings are read through the context because they are passed as plain values to
            // ConfirmDialog.
            val appAgreePrivacy = context.getString(R.string.app_agree_privacy)
            val appReadTerms = context.getString(R.string.app_read_terms)
            val appAgree = context.getString(R.string.app_agree)
            val commonCancel = context.getString(R.string.common_cancel)
            ConfirmDialog(
                true,
                {
                    showAgreementDialog = false
                    agreed = true
                },
                { showAgreementDialog = false },
                appAgreePrivacy,
                appReadTerms,
                appAgree,
                commonCancel
            )
        }
    }
}

/**
 * Capsule-shaped glass button, 46dp tall, with a start-aligned icon and a centered label. It is
 * drawn at half alpha with no click handler whenever it is disabled or loading. While loading, a
 * centered spinner replaces both the icon and the label.
 */
@Composable
fun LoginButton(
    @DrawableRes iconRes: Int,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit
) {
    // Both conditions must hold: enabled true with loading true still gives an inactive button, so
    // taps made during loading are ignored.
    val active = enabled && !loading
    GlassCapsule(
        modifier
            .height(46.dp)
            .alpha(if (active) 1f else 0.5f)
            .then(
                if (active) {
                    Modifier.noRippleClick { onClick() }
                } else {
                    Modifier
                }
            ),
        46.dp
    ) {
        // The icon is pinned to the start and the text is centered across the full width, so the
        // label stays centered whether or not the icon fits beside it.
        Box(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp).align(Alignment.Center),
                    color = textBlack90,
                    strokeWidth = 2.dp
                )
            } else {
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp).align(Alignment.CenterStart)
                )
                Text(
                    text = text,
                    modifier = Modifier.align(Alignment.Center),
                    color = textBlack90,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Single-line text input on a liquid-glass surface, 46dp tall, with a leading icon and a
 * placeholder shown only while the value is empty. For passwords it masks the text unless
 * isVisible is set, and it shows a visibility toggle only when a toggle callback is given. The
 * field holds no state of its own: the caller owns the value and must feed each change back
 * through onValueChange.
 */
@Composable
fun CustomTextField(
    @DrawableRes icon: Int,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isPassword: Boolean = false,
    isVisible: Boolean = false,
    onToggleVisibility: (() -> Unit)? = null
) {
    LiquidGlassSurface(
        Modifier.fillMaxWidth().height(46.dp),
        16.dp
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = pageContentHorizontalPadding),
            contentAlignment = Alignment.CenterStart
        ) {
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(painterResource(icon), null, Modifier.size(20.dp))
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the field all width left between the icon and the optional
                // toggle. The caller's onValueChange decides what is stored, as the email field
                // does when it strips spaces.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.weight(1f),
                    textStyle = LocalTextStyle.current.copy(
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                    ),
                    singleLine = true,
                    visualTransformation = if (isPassword && !isVisible) PasswordVisualTransformation() else VisualTransformation.None,
                    decorationBox = { inner ->
                        if (value.isEmpty()) {
                            // Drawn under the inner field only while the value is empty; inner()
                            // is still called in every case, so the cursor and typing keep working
                            // over the placeholder.
                            Text(
                                placeholder,
                                color = Color.LightGray,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Normal,
                            )
                        }
                        inner()
                    }
                )
                // Both conditions are needed: a password field without a callback shows no toggle
                // and stays masked while isVisible is false.
                if (isPassword && onToggleVisibility != null) {
                    IconButton(onClick = onToggleVisibility, modifier = Modifier.size(24.dp)) {
                        Image(
                            painter = painterResource(if (isVisible) R.drawable.icon_show else R.drawable.icon_hide),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }
        }
    }
}
