/*
 * Signs out of Google, clears the local session, then raises the log-off dialog flag.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.auth.AuthSession
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import kotlinx.coroutines.tasks.await

suspend fun signOutAndClear(
    context: Context,
    haveLogOffDialog: MutableState<Boolean>,
) {
    // await throws if Google sign-out fails, which skips the session clearing and the flag below.
    GoogleSignIn.getClient(
        context,
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
    ).signOut().await()

    AuthSession.clearLocalSession(
        ctx = context,
    )

    haveLogOffDialog.value = true
}
