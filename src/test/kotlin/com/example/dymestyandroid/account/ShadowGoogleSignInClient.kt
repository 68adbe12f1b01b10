package com.example.dymestyandroid.account

import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** GoogleSignInClient.signOut asks Google Play services, which this host lacks; it answers done. */
@Implements(GoogleSignInClient::class)
class ShadowGoogleSignInClient {
    @Implementation
    fun signOut(): Task<Void> = Tasks.forResult(null)
}
