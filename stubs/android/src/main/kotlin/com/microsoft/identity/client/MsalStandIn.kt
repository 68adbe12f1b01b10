/*
 * Stand-in for the Microsoft identity platform behind MSAL (msal 6.2.0, served): its sign-in page
 * (a browser or the broker app) and its token service, which this host does not have.
 * Seam: the one place the app obtains MSAL, PublicClientApplication.createSingleAccountPublicClientApplication
 * (msal/MsalInstanceHolder); the tests' ShadowPublicClientApplication hands that call on to
 * [createSingleAccountPublicClientApplication], which reads the app's config (raw/msal_config)
 * and hands the listener [application]: a single-account application holding the signed-in
 * account, with the members the app calls (signIn, acquireToken, acquireTokenSilent, signOut)
 * behaving as MSAL's do: interactive calls sign [account] in (null = the user cancels), signIn
 * while an account is signed in fails with invalid_parameter "already signed in", silent calls
 * without an account fail with no_current_account, callbacks come on the main thread. Access
 * tokens are "stand-in.<username>", which the backend replacement's Graph routes take as that account.
 */
package com.microsoft.identity.client

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import java.lang.reflect.Proxy
import java.util.Date
import java.util.UUID
import org.json.JSONObject

object MsalStandIn {
    /** The Microsoft account the "user" signs in with; null = the user closes the sign-in page. */
    @Volatile
    var account: String? = "calendar.user@outlook.example"

    /** Prefix of the access tokens handed out; the backend replacement reads the account after it. */
    const val TOKEN_PREFIX = "stand-in."

    /** The signed-in account (MSAL's token cache), null when none. */
    @Volatile
    var signedIn: String? = null
        private set

    private val main = Handler(Looper.getMainLooper())

    /** Forgets the signed-in account and picks the default one again (between tests). */
    fun reset() {
        signedIn = null
        account = "calendar.user@outlook.example"
    }

    /** PublicClientApplication.createSingleAccountPublicClientApplication(context, configFileResourceId, listener). */
    fun createSingleAccountPublicClientApplication(
        context: Context,
        configFileResourceId: Int,
        listener: IPublicClientApplication.ISingleAccountApplicationCreatedListener,
    ) {
        val error: MsalException? = try {
            val config = context.resources.openRawResource(configFileResourceId).bufferedReader().use { JSONObject(it.readText()) }
            when {
                config.optString("client_id").isBlank() ->
                    MsalClientException(MsalClientException.INVALID_PARAMETER, "client_id is missing in the configuration")
                !config.optString("account_mode").equals("SINGLE", ignoreCase = true) ->
                    MsalClientException(MsalClientException.INVALID_PARAMETER, "account_mode in the configuration is not SINGLE")
                else -> null
            }
        } catch (e: Exception) {
            MsalClientException(MsalClientException.JSON_PARSE_FAILURE, "configuration could not be read: ${e.message}", e)
        }
        main.post { if (error != null) listener.onError(error) else listener.onCreated(application) }
    }

    /** The single-account application: the called members answer, the others are not offered. */
    val application: ISingleAccountPublicClientApplication = Proxy.newProxyInstance(
        ISingleAccountPublicClientApplication::class.java.classLoader,
        arrayOf(ISingleAccountPublicClientApplication::class.java),
    ) { proxy, method, args ->
        when (method.name to (args?.size ?: 0)) {
            "signIn" to 1 -> (args!![0] as SignInParameters).let { signIn(it.scopes.toTypedArray(), it.callback) }
            "acquireToken" to 3 -> @Suppress("UNCHECKED_CAST") interactive(args!![1] as Array<String>, args[2] as AuthenticationCallback)
            "acquireTokenSilent" to 2 -> @Suppress("UNCHECKED_CAST") silent(args!![0] as Array<String>)
            "signOut" to 1 -> {
                signedIn = null
                main.post { (args!![0] as ISingleAccountPublicClientApplication.SignOutCallback).onSignOut() }
            }
            "toString" to 0 -> "MsalStandIn.application"
            "hashCode" to 0 -> System.identityHashCode(proxy)
            "equals" to 1 -> proxy === args!![0]
            else -> throw UnsupportedOperationException("${method.name} is not called by the app")
        }
    } as ISingleAccountPublicClientApplication

    private fun signIn(scopes: Array<String>, callback: AuthenticationCallback) {
        if (signedIn != null) {
            main.post {
                callback.onError(MsalClientException(MsalClientException.INVALID_PARAMETER, "An account is already signed in."))
            }
            return
        }
        interactive(scopes, callback)
    }

    private fun interactive(scopes: Array<String>, callback: AuthenticationCallback) {
        val picked = account
        if (picked != null) signedIn = picked
        main.post { if (picked == null) callback.onCancel() else callback.onSuccess(StandInResult(StandInAccount(picked), scopes)) }
    }

    private fun silent(scopes: Array<String>): IAuthenticationResult {
        val current = signedIn
            ?: throw MsalClientException(MsalClientException.NO_CURRENT_ACCOUNT, MsalClientException.NO_CURRENT_ACCOUNT_ERROR_MESSAGE)
        return StandInResult(StandInAccount(current), scopes)
    }

    private class StandInAccount(private val username: String) : IAccount {
        override fun getId(): String = "stand-in-" + username.lowercase().hashCode().toUInt()
        override fun getAuthority(): String = "https://login.microsoftonline.com/common"
        override fun getIdToken(): String? = null
        override fun getClaims(): Map<String, *> = mapOf("preferred_username" to username)
        override fun getUsername(): String = username
        override fun getTenantId(): String = "common"
    }

    private class StandInResult(private val account: IAccount, private val scopes: Array<String>) : IAuthenticationResult {
        override fun getAccessToken(): String = TOKEN_PREFIX + account.username
        override fun getAuthorizationHeader(): String = "Bearer $accessToken"
        override fun getAuthenticationScheme(): String = "Bearer"
        override fun getExpiresOn(): Date = Date(System.currentTimeMillis() + 3_600_000L)
        override fun getTenantId(): String? = account.tenantId
        override fun getAccount(): IAccount = account
        override fun getScope(): Array<String> = scopes
        override fun getCorrelationId(): UUID? = null
    }
}
