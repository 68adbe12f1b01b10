/*
 * Stand-in for the Google sign-in service of Google Play services (its account picker and its
 * OAuth token issuer), which this host does not have, behind play-services-auth's GoogleSignIn and
 * google-api-client's GoogleAccountCredential (both served and used for real).
 * Seam: the app's own code reads what the service leaves behind, so the stand-in leaves the same.
 *  - [answer]: what SignInHubActivity hands back for the app's sign-in intent
 *    (GoogleSignInClient.signInIntent): the picked account joins the device's accounts (type
 *    com.google, where GoogleAccountCredential looks it up), is stored as the last signed-in
 *    account the way the hub stores it (GoogleSignIn.getLastSignedInAccount reads it), and comes
 *    back in the result Intent that GoogleSignIn.getSignedInAccountFromIntent reads. With [account]
 *    null the user backs out (RESULT_CANCELED, as the hub answers then).
 *  - [accessToken]: the token GoogleAuthUtil.getToken would fetch from Play services for a device
 *    account (the tests' ShadowGoogleAuthUtil hands the call on to it): "stand-in.<account>", which
 *    the backend replacement's Google Calendar routes take as that account.
 */
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status

object GoogleSignInStandIn {
    /** The Google account the "user" picks; null = the user closes the picker. */
    @Volatile
    var account: String? = "calendar.user@gmail.example"

    /** Prefix of the access tokens handed out; the backend replacement reads the account after it. */
    const val TOKEN_PREFIX = "stand-in."

    /** The activity result the sign-in hub returns for [request] (the app's sign-in intent). */
    fun answer(context: Context, request: Intent): Instrumentation.ActivityResult {
        val email = account
            ?: return Instrumentation.ActivityResult(
                Activity.RESULT_CANCELED,
                Intent().putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)),
            )
        // The options the app asked with travel in the intent as the hub reads them ("config").
        val options = request.getBundleExtra("config")
            ?.apply { classLoader = SignInConfiguration::class.java.classLoader }
            ?.getParcelable<SignInConfiguration>("config")
            ?.zba()
            ?: GoogleSignInOptions.DEFAULT_SIGN_IN
        val deviceAccount = Account(email, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)
        val accounts = AccountManager.get(context.applicationContext)
        if (accounts.getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE).none { it.name == email }) {
            accounts.addAccountExplicitly(deviceAccount, null, null)
        }
        val signedIn = GoogleSignInAccount.fromAccountAndScopes(deviceAccount, Scope(Scopes.EMAIL), *options.scopeArray)
        // The hub's own store of the last signed-in account (memory and Storage), as on success.
        zbn.zba(context.applicationContext).zbc(options, signedIn)
        return Instrumentation.ActivityResult(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", signedIn))
    }

    /** GoogleAuthUtil.getToken(context, accountName, scope): a token for a signed-in device account. */
    fun accessToken(context: Context, accountName: String?, scope: String): String {
        require(!accountName.isNullOrEmpty()) { "accountName must be provided" }
        val known = AccountManager.get(context.applicationContext)
            .getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE).any { it.name == accountName }
        if (!known || scope.isBlank()) throw GoogleAuthException("BadUsername")
        return TOKEN_PREFIX + accountName
    }
}
