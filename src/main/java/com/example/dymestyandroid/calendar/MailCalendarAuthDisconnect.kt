/*
 * Disconnects the Google and Microsoft calendar sign-ins, each on the IO dispatcher. The Google
 * path rebuilds the sign-in client with the email and calendar-events scope, takes the cached
 * account, and then runs revokeAccess and signOut as separate steps. The Outlook path uses an
 * already created MSAL single-account application or waits for one, then turns its callback-based
 * signOut into a suspend call. In both paths failures are caught and logged, not thrown, so a
 * caller cannot tell from the return whether the disconnect succeeded.
 */
package com.example.dymestyandroid.calendar

import android.content.Context

import com.example.dymestyandroid.msal.MsalInstanceHolder
import com.example.dymestyandroid.storage.UserPrefs
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import timber.log.Timber

private const val TAG = "MailCalendarAuthDisconnect"

/**
 * Builds a [GoogleSignInClient] requesting email and the Calendar events scope.
 */
fun buildGmailCalendarSignInClient(context: Context): GoogleSignInClient {
    val calendarScope = Scope("https://www.googleapis.com/auth/calendar.events")
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestScopes(calendarScope)
        .build()
    return GoogleSignIn.getClient(context.applicationContext, gso)
}

/**
 * Revokes Google access for the last signed-in account, then signs out locally.
 * Failures of either step are logged and do not stop the other.
 */
suspend fun disconnectGmailCalendarAuth(context: Context): Unit = withContext(Dispatchers.IO) {
    val app = context.applicationContext
    val client = buildGmailCalendarSignInClient(app)
    val account = GoogleSignIn.getLastSignedInAccount(app)
    // With no cached account there is nothing to revoke, so neither revokeAccess nor signOut is
    // called.
    if (account == null) {
        Timber.tag(TAG).d("Gmail calendar disconnect: no Google account in cache")
        return@withContext
    }
    // A failing prefs read becomes null, which only turns off the mismatch check below.
    val savedEmail = runCatching { UserPrefs.getGmailInfo(app).first }.getOrNull()
    val signedIn = account.email
    // A mismatch is only logged; revoking still targets the cached account, not the saved email,
    // and the check is skipped if either email is null.
    if (savedEmail != null && signedIn != null && !signedIn.equals(savedEmail, ignoreCase = true)) {
        Timber.tag(TAG).w(
            "Gmail calendar disconnect: signed-in %s != saved %s, still revoking",
            signedIn,
            savedEmail,
        )
    }
    // Revoking runs first, while the account is still cached locally; its failure is logged and
    // signOut still runs.
    runCatching { client.revokeAccess().await() }
        .onSuccess { Timber.tag(TAG).d("Gmail calendar disconnect: revokeAccess OK") }
        .onFailure { Timber.tag(TAG).w(it, "Gmail calendar disconnect: revokeAccess failed") }
    runCatching { client.signOut().await() }
        .onSuccess { Timber.tag(TAG).d("Gmail calendar disconnect: signOut OK") }
        .onFailure { Timber.tag(TAG).w(it, "Gmail calendar disconnect: signOut failed") }
}

/** Signs the single MSAL account out, initializing MSAL first if needed. */
suspend fun disconnectOutlookCalendarAuth(context: Context): Unit = withContext(Dispatchers.IO) {
    // Reuses an existing MSAL application if there is one and otherwise waits for initialization,
    // which may still yield null.
    val app = MsalInstanceHolder.getApplicationOrNull()
        ?: MsalInstanceHolder.awaitApplication(context.applicationContext)
    if (app == null) {
        Timber.tag(TAG).d("Outlook calendar disconnect: MSAL not available")
        return@withContext
    }
    runCatching { msalSignOutAwait(app) }
        .onSuccess { Timber.tag(TAG).d("Outlook calendar disconnect: MSAL signOut OK") }
        .onFailure { Timber.tag(TAG).w(it, "Outlook calendar disconnect: MSAL signOut failed") }
}

private suspend fun msalSignOutAwait(app: ISingleAccountPublicClientApplication): Unit =
    suspendCancellableCoroutine { cont ->
        app.signOut(object : ISingleAccountPublicClientApplication.SignOutCallback {
            override fun onSignOut() {
                // The isActive check keeps a cancelled or already resumed continuation from being
                // resumed again.
                if (cont.isActive) cont.resume(Unit)
            }

            override fun onError(exception: MsalException) {
                // The exception reaches the runCatching in disconnectOutlookCalendarAuth, where it
                // is logged as a failed signOut.
                if (cont.isActive) cont.resumeWithException(exception)
            }
        })
    }
