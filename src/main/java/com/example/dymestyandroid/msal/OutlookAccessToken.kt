package com.example.dymestyandroid.msal

import android.content.Context
import com.example.dymestyandroid.storage.UserPrefs
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

private const val TAG = "OutlookAccessToken"

private const val OUTLOOK_AUTHORITY =
    "https://login.microsoftonline.com/common"

/**
 * Public so other code can use the same scopes; both functions here pass it with OUTLOOK_AUTHORITY
 * to acquireTokenSilent.
 */
val OUTLOOK_SCOPES = arrayOf("User.Read", "Calendars.ReadWrite")

/**
 * Returns `null` when Outlook is not bound.
 * Silently acquires an access token when MSAL is available; otherwise returns [UserPrefs] cache.
 * Token acquisition runs on [Dispatchers.IO]; on failure the cached token is returned.
 */
suspend fun resolveOutlookAccessToken(context: Context): String? {
    if (!UserPrefs.isOutlookBound(context)) return null
    // The elvis return exits the whole function, so a missing application yields the cached token
    // without switching to the IO dispatcher.
    val app: ISingleAccountPublicClientApplication =
        MsalInstanceHolder.awaitApplication(context)
            ?: return UserPrefs.getOutlookToken(context)

    return withContext(Dispatchers.IO) {
        try {
            // This overload is called synchronously and can be interrupted, which is why it runs
            // inside withContext on the IO dispatcher.
            val result = app.acquireTokenSilent(OUTLOOK_SCOPES, OUTLOOK_AUTHORITY)
            val token = result.accessToken
            // Each success overwrites the cache, so the fallback branches below return the most
            // recent token saved here.
            UserPrefs.saveOutlookToken(context, token)
            token
        } catch (e: InterruptedException) {
            // Restores the interrupt flag cleared when InterruptedException was thrown, so code
            // further up can still see the interruption.
            Thread.currentThread().interrupt()
            Timber.tag(TAG).w(e, "%s", "acquireTokenSilent interrupted")
            UserPrefs.getOutlookToken(context)
        } catch (e: MsalException) {
            Timber.tag(TAG).w(
                e,
                "%s",
                "acquireTokenSilent failed, using cached token if any: ${e.message}",
            )
            // Any MsalException falls back to the cache instead of propagating to the caller.
            UserPrefs.getOutlookToken(context)
        }
    }
}

/**
 * Returns `true` when Outlook is not bound, when MSAL is unavailable, or when silent
 * acquisition succeeds or fails for another reason.
 * Returns `false` when silent acquisition fails with a "no account" error code.
 */
suspend fun isOutlookMailBindingStillValid(context: Context): Boolean {
    // Unbound or unavailable cases report valid, so only a confirmed missing account yields false.
    if (!UserPrefs.isOutlookBound(context)) return true
    val app: ISingleAccountPublicClientApplication =
        MsalInstanceHolder.awaitApplication(context) ?: return true

    return withContext(Dispatchers.IO) {
        try {
            // The token is discarded; only whether the call throws matters.
            app.acquireTokenSilent(OUTLOOK_SCOPES, OUTLOOK_AUTHORITY)
            true
        } catch (e: MsalException) {
            // Lowercasing makes the substring checks case-insensitive, and a null code matches
            // none of them, so the result is true.
            val code = e.errorCode?.lowercase().orEmpty()
            // For example, "NO_CURRENT_ACCOUNT" lowercases to "no_current_account" and matches the
            // first check, so the negation returns false.
            !(
                "no_current_account" in code ||
                    "no_suitable_account" in code ||
                    "no_account" in code
                )
        }
    }
}
