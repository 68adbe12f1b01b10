/*
 * Keeps track of whether Gmail and Outlook calendar accounts are bound. It publishes that as a
 * state flow and sends one-off effects, such as toasts and revocation notices, on a shared flow.
 * Binding runs from the Google sign-in result or the MSAL interactive sign-in callback. Each saves
 * the binding to UserPrefs, clears that source's unbind blocklist and dismissed-import records,
 * sets the state flag and schedules a delayed mirror reconcile. Unbinding, and the validation run
 * on schedule entry, clear the stored binding and purge that source's imported schedules, with
 * today's local date passed to the purge.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.calendar.ImportedScheduleSource
import com.example.dymestyandroid.calendar.buildGmailCalendarSignInClient
import com.example.dymestyandroid.calendar.clearCloudImportDismissedForMailSource
import com.example.dymestyandroid.msal.MsalInstanceHolder
import com.example.dymestyandroid.msal.OUTLOOK_SCOPES
import com.example.dymestyandroid.msal.isOutlookMailBindingStillValid
import com.example.dymestyandroid.schedule.cloud.MailUnbindPurgeBlocklist
import com.example.dymestyandroid.schedule.cloud.ScheduleCloudSync
import com.example.dymestyandroid.storage.UserPrefs
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.SignInParameters
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

class ScheduleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Used only to move the MSAL initialization result onto the main thread before it updates the
     * state flow.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built lazily, so the Google client is created only when a sign-in intent is first requested.
     */
    private val googleSignInClient: GoogleSignInClient by lazy { buildGmailCalendarSignInClient(application) }
    /**
     * Stays null until the MsalInstanceHolder callback hands over an instance; signInOutlook
     * refuses to start while it is null.
     */
    private var msalApp: ISingleAccountPublicClientApplication? = null

    private val _mailAccountState = MutableStateFlow(MailAccountUiState())
    val mailAccountState: StateFlow<MailAccountUiState> = _mailAccountState.asStateFlow()

    /**
     * The extra buffer of 16 lets emit return without suspending while collectors catch up; with
     * the default replay of zero, effects emitted while nothing is collecting are dropped.
     */
    private val _mailEffects = MutableSharedFlow<ScheduleMailEffect>(extraBufferCapacity = 16)
    val mailEffects: SharedFlow<ScheduleMailEffect> = _mailEffects.asSharedFlow()

    /**
     * Stored binding flags are loaded first, so the UI shows them before MSAL finishes; msalReady
     * becomes true only if initialization delivered a non-null instance.
     */
    init {
        refreshMailBindingsFromPrefs()
        MsalInstanceHolder.initializeIfNeeded(application) { app ->
            msalApp = app
            mainHandler.post {
                _mailAccountState.update { it.copy(msalReady = app != null) }
            }
        }
    }

    /**
     * Runs on viewModelScope's main dispatcher and only mirrors the stored flags; it does no
     * credential check.
     */
    fun refreshMailBindingsFromPrefs() {
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            _mailAccountState.update {
                it.copy(gmailBound = UserPrefs.isGmailBound(ctx), outlookBound = UserPrefs.isOutlookBound(ctx))
            }
        }
    }

    /**
     * 每次进入日程页调用：若本机仍标记绑定，则校验 Google/MSAL 凭据是否仍可用，失效则断开授权并清理该来源的导入日程。
     */
    suspend fun validateMailBindingsOnScheduleEntry() {
        val ctx = getApplication<Application>()
        withContext(Dispatchers.IO) {
            val gmailStoredBound = UserPrefs.isGmailBound(ctx)
            val outlookStoredBound = UserPrefs.isOutlookBound(ctx)
            var gmailRevoked = false
            var outlookRevoked = false
            // The date is taken once, so both purges use the same day even if the check runs past
            // midnight.
            val todayPurge = LocalDate.now(ZoneId.systemDefault())
            if (gmailStoredBound) {
                // Each provider is checked only when its stored flag says bound; a failed check
                // clears the flag and then purges that source.
                val ok = isGmailCalendarBindingStillValid(ctx)
                if (!ok) {
                    gmailRevoked = true
                    Timber.tag(TAG).w("Gmail 日历绑定已失效，清理未编辑导入日程并断开授权")
                    UserPrefs.saveGmailBinding(ctx, false)
                    ScheduleCloudSync.purgeImportedMailSourceAfterUnbind(ctx, ImportedScheduleSource.GOOGLE, todayPurge)
                }
            }
            if (outlookStoredBound) {
                val ok = isOutlookMailBindingStillValid(ctx)
                if (!ok) {
                    outlookRevoked = true
                    Timber.tag(TAG).w("Outlook 日历绑定已失效，清理未编辑导入日程并断开授权")
                    UserPrefs.saveOutlookBinding(ctx, false)
                    ScheduleCloudSync.purgeImportedMailSourceAfterUnbind(ctx, ImportedScheduleSource.OUTLOOK, todayPurge)
                }
            }
            // The flags are read again after any saves, so the published state matches storage
            // rather than the earlier snapshot.
            val gmailNow = UserPrefs.isGmailBound(ctx)
            val outlookNow = UserPrefs.isOutlookBound(ctx)
            // The state update and effect go out on the main thread. Example: Gmail fails and
            // Outlook passes, which emits AuthorizationRevoked(gmail = true, outlook = false);
            // with no failures nothing is emitted.
            withContext(Dispatchers.Main.immediate) {
                _mailAccountState.update { it.copy(gmailBound = gmailNow, outlookBound = outlookNow) }
                if (gmailRevoked || outlookRevoked) {
                    _mailEffects.emit(
                        ScheduleMailEffect.AuthorizationRevoked(
                            gmail = gmailRevoked,
                            outlook = outlookRevoked,
                        ),
                    )
                }
            }
        }
    }

    /** 已登录 Google 且与绑定邮箱一致，视为绑定仍有效。 */
    private suspend fun isGmailCalendarBindingStillValid(ctx: Context): Boolean {
        // Having no last signed-in Google account counts as invalid.
        val acct = GoogleSignIn.getLastSignedInAccount(ctx) ?: return false
        val stored = UserPrefs.getGmailInfo(ctx).first
        if (stored != null && acct.email != null && !acct.email.equals(stored, ignoreCase = true)) {
            return false
        }
        return true
    }

    // ---- Gmail ----

    fun googleSignInIntent(): Intent = googleSignInClient.signInIntent

    /**
     * A cancelled or non-OK result returns silently, with no toast and no analytics. getResult
     * throws ApiException on failure, which is logged as a failed bind.
     */
    fun onGoogleSignInActivityResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            val account = task.getResult(ApiException::class.java)
            val email = account.email
            if (!email.isNullOrBlank()) {
                // The order matters: the binding is saved, then the blocklist and dismissed
                // records are cleared, then the state changes, and only after that is the
                // reconcile scheduled.
                viewModelScope.launch {
                    val ctx = getApplication<Application>()
                    UserPrefs.saveGmailBinding(ctx, true, email, account.displayName)
                    // 重绑前清除解绑留下的 blocklist。
                    MailUnbindPurgeBlocklist.clearForSource(ctx, ImportedScheduleSource.GOOGLE)
                    // 清除该来源的云导入 dismissed 记录。
                    clearCloudImportDismissedForMailSource(ctx, ImportedScheduleSource.GOOGLE)
                    _mailAccountState.update { it.copy(gmailBound = true) }
                    scheduleDelayedLateProviderMirrorReconcile(ctx)
                    ModuleAnalytics.logCalendar(ctx, "bind_result", "ThirdAccountsViewController", 1, mapOf("provider" to "Gmail"))
                }
            } else {
                // A blank email gives a toast but records no analytics event.
                Timber.tag(TAG).e("Google account email is null")
                emitToast("Google sign-in failed: email not available.")
            }
        } catch (e: ApiException) {
            Timber.tag(TAG).e(e, "%s", "Google sign-in failed")
            val ctx = getApplication<Application>()
            ModuleAnalytics.logCalendar(ctx, "bind_result", "ThirdAccountsViewController", 0, mapOf("provider" to "Gmail", "reason" to (e.message ?: "sign_in_failed")))
        }
    }

    // ---- Outlook ----

    fun signInOutlook(hostActivity: Activity) {
        // msalApp is read once, so the callbacks below use this non-null instance even if the
        // field changes later.
        val app = msalApp
        Timber.tag("msalClient").d("msalClient: $app")
        if (app == null) {
            emitToast("Microsoft sign-in is still initializing. Please try again shortly.")
            return
        }
        // The same callback object is reused for the acquireToken fallback, so both paths finish
        // in onSuccess.
        val cb = object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {
                val account = authenticationResult.account
                val token = authenticationResult.accessToken
                viewModelScope.launch {
                    val ctx = getApplication<Application>()
                    // The account username is stored in both the address and display-name slots,
                    // together with the access token.
                    UserPrefs.saveOutlookBinding(ctx, true, account.username, account.username)
                    UserPrefs.saveOutlookToken(ctx, token)
                    // 与 Gmail 重绑对称：清除解绑 blocklist 与云导入 dismissed 记录。
                    MailUnbindPurgeBlocklist.clearForSource(ctx, ImportedScheduleSource.OUTLOOK)
                    clearCloudImportDismissedForMailSource(ctx, ImportedScheduleSource.OUTLOOK)
                    _mailAccountState.update { it.copy(outlookBound = true) }
                    scheduleDelayedLateProviderMirrorReconcile(ctx)
                    ModuleAnalytics.logCalendar(ctx, "bind_result", "ThirdAccountsViewController", 1, mapOf("provider" to "Outlook"))
                }
            }

            override fun onError(exception: MsalException) {
                // An existing MSAL session is detected by error code plus message text. That case
                // retries with acquireToken and skips the failure toast and analytics.
                if (exception is MsalClientException &&
                    exception.errorCode == "invalid_parameter" &&
                    exception.message?.contains("already signed in", ignoreCase = true) == true
                ) {
                    Timber.tag(TAG).w("MSAL 已有会话，改用 acquireToken")
                    app.acquireToken(
                        hostActivity,
                        OUTLOOK_SCOPES,
                        this,
                    )
                    return
                }
                Timber.tag(TAG).e(exception, "%s", "Outlook 认证失败")
                emitToast("Outlook authentication failed.")
                val ctx = getApplication<Application>()
                ModuleAnalytics.logCalendar(ctx, "bind_result", "ThirdAccountsViewController", 0, mapOf("provider" to "Outlook", "reason" to (exception.message ?: "auth_failed")))
            }

            override fun onCancel() {
                Timber.tag(TAG).w("Outlook 交互式登录 onCancel")
                emitToast("Microsoft sign-in was cancelled.")
                val ctx = getApplication<Application>()
                ModuleAnalytics.logCalendar(ctx, "bind_result", "ThirdAccountsViewController", 0, mapOf("provider" to "Outlook", "reason" to "cancelled"))
            }
        }
        // signIn takes the scopes as a list, so the shared OUTLOOK_SCOPES are converted here.
        app.signIn(
            SignInParameters.builder()
                .withActivity(hostActivity)
                .withScopes(OUTLOOK_SCOPES.toList())
                .withCallback(cb)
                .build(),
        )
    }

    // ---- Unbind ----

    fun unbindGmail() {
        // While an unbind is in progress, further calls are ignored until the finally block resets
        // the flag.
        val st = _mailAccountState.value
        // 解绑进行中则忽略重复调用。
        if (st.unbindingGmail) return
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            _mailAccountState.update { it.copy(unbindingGmail = true) }
            try {
                // The stored flag is cleared before the state flag, so the UI shows it unbound
                // even if the later purge throws.
                withContext(Dispatchers.IO) {
                    UserPrefs.saveGmailBinding(ctx, false)
                }
                _mailAccountState.update { it.copy(gmailBound = false) }
                withContext(Dispatchers.IO) {
                    ScheduleCloudSync.purgeImportedMailSourceAfterUnbind(
                        ctx,
                        ImportedScheduleSource.GOOGLE,
                        LocalDate.now(ZoneId.systemDefault()),
                    )
                }
                ModuleAnalytics.logCalendar(ctx, "unbind", "ThirdAccountsViewController", null, mapOf("provider" to "Gmail"))
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "%s", "unbindGmail purge failed")
            } finally {
                _mailAccountState.update { it.copy(unbindingGmail = false) }
            }
        }
    }

    /**
     * Same sequence as unbindGmail, applied to the Outlook source and flags.
     */
    fun unbindOutlook() {
        val st = _mailAccountState.value
        if (st.unbindingOutlook) return
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            _mailAccountState.update { it.copy(unbindingOutlook = true) }
            try {
                withContext(Dispatchers.IO) {
                    UserPrefs.saveOutlookBinding(ctx, false)
                }
                _mailAccountState.update { it.copy(outlookBound = false) }
                withContext(Dispatchers.IO) {
                    ScheduleCloudSync.purgeImportedMailSourceAfterUnbind(
                        ctx,
                        ImportedScheduleSource.OUTLOOK,
                        LocalDate.now(ZoneId.systemDefault()),
                    )
                }
                ModuleAnalytics.logCalendar(ctx, "unbind", "ThirdAccountsViewController", null, mapOf("provider" to "Outlook"))
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "%s", "unbindOutlook purge failed")
            } finally {
                _mailAccountState.update { it.copy(unbindingOutlook = false) }
            }
        }
    }

    /**
     * 绑定写入后延迟再跑一次 mirror reconcile，见 Google/Outlook 回调处调用；失败只记日志。
     */
    private fun scheduleDelayedLateProviderMirrorReconcile(app: Context) {
        // Because the delay sits outside the try, clearing the view model during the wait cancels
        // the job without logging. After 8 000 ms, any throwable from the reconcile is caught and
        // logged as a warning.
        viewModelScope.launch {
            delay(LATE_PROVIDER_MIRROR_RECONCILE_DELAY_MS)
            try {
                ScheduleCloudSync.reconcileLateMailProviderMirrorsAfterBind(app)
            } catch (t: Throwable) {
                Timber.tag(TAG).w(t, "%s", "delayed late provider mirror reconcile failed")
            }
        }
    }

    /**
     * Launching here lets non-suspending callbacks, such as the MSAL and Google result handlers,
     * emit toasts.
     */
    private fun emitToast(message: String) {
        viewModelScope.launch { _mailEffects.emit(ScheduleMailEffect.Toast(message)) }
    }

    companion object {
        /**
         * 8 000 ms, that is 8 seconds, between writing a binding and the follow-up mirror
         * reconcile.
         */
        private const val LATE_PROVIDER_MIRROR_RECONCILE_DELAY_MS = 8_000L
        private const val TAG = "ScheduleViewModel"
    }
}
