/*
 * Signs the user out of Google Sign-In, suspending until the sign-out task finishes, and does
 * nothing when no account is signed in.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlinx.coroutines.tasks.await
import timber.log.Timber

/**
 * Google 退出登录
 */
internal suspend fun signOutOfGoogle(ctx: Context) {
    val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
    val googleSignInClient = GoogleSignIn.getClient(ctx, googleSignInOptions)
    // With no cached last account, the sign-out call is skipped and nothing is logged.
    val account = GoogleSignIn.getLastSignedInAccount(ctx)
    if (account != null) {
        // await rethrows a failed task's exception to the caller, so the success log only follows
        // a completed sign-out.
        googleSignInClient.signOut().await()
        Timber.tag("SettingsScreen").d("✅ Google 退出登录成功")
    }
}
