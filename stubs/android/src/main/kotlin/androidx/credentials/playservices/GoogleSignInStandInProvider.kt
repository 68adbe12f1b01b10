/*
 * Stand-in for the Google sign-in service behind Credential Manager (Google Play services'
 * credential provider, which this host does not have). Registered as the pre-Android-14 provider
 * (a <service> with meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY naming this class), it
 * answers a "Sign in with Google" request with a GoogleIdTokenCredential for [account], so the
 * app's own code runs on to its oauth-login call. With account null the user "cancels".
 */
package androidx.credentials.playservices

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

class GoogleSignInStandInProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    companion object {
        /** The Google account the "user" picks; null = the user closes the sheet. */
        @Volatile
        var account: String? = "google.user@example.com"
    }

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = account
        executor.execute {
            when {
                request.credentialOptions.none { it is GetSignInWithGoogleOption || it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL } ->
                    callback.onError(NoCredentialException("only Sign in with Google is offered"))
                email == null -> callback.onError(GetCredentialCancellationException("user cancelled"))
                else -> callback.onResult(
                    GetCredentialResponse(
                        GoogleIdTokenCredential.Builder()
                            .setId(email)
                            .setIdToken("stand-in-id-token-" + email.hashCode().toUInt())
                            .setDisplayName(email.substringBefore('@'))
                            .build()
                    )
                )
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("not offered")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
