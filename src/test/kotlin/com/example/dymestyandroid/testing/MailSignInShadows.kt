/*
 * Test hooks (Robolectric shadows, named in robolectric.properties) that plug the mail-calendar
 * sign-in stand-ins of stubs/android in where the app obtains its account and token; everything
 * else of play-services-auth, google-api-client and MSAL runs for real.
 *  - ShadowGoogleAuthUtil: GoogleAuthUtil.getToken(context, accountName, scope), which
 *    GoogleAccountCredential calls for each Google Calendar request and which would ask Google Play
 *    services for the token, asks GoogleSignInStandIn instead.
 *  - ShadowPublicClientApplication: PublicClientApplication.createSingleAccountPublicClientApplication
 *    (context, configResId, listener), which msal/MsalInstanceHolder calls once, hands the listener
 *    MsalStandIn's application instead of MSAL's browser-based one.
 */
package com.example.dymestyandroid.testing

import android.content.Context
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInStandIn
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.MsalStandIn
import com.microsoft.identity.client.PublicClientApplication
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleAuthUtil::class)
class ShadowGoogleAuthUtil {
    companion object {
        @JvmStatic
        @Implementation
        fun getToken(context: Context, accountName: String?, scope: String): String =
            GoogleSignInStandIn.accessToken(context, accountName, scope)
    }
}

@Implements(PublicClientApplication::class)
class ShadowPublicClientApplication {
    companion object {
        @JvmStatic
        @Implementation
        fun createSingleAccountPublicClientApplication(
            context: Context,
            configFileResourceId: Int,
            listener: IPublicClientApplication.ISingleAccountApplicationCreatedListener,
        ) {
            MsalStandIn.createSingleAccountPublicClientApplication(context, configFileResourceId, listener)
        }
    }
}
