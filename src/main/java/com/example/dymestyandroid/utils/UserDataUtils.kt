/*
 * Compose helpers that read the stored user, either once through a launched effect or continuously
 * by collecting its flow.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.example.dymestyandroid.storage.UserPrefs

object UserDataUtils {

    @Composable
    fun loadUserInComposable(
        context: Context = LocalContext.current,
        onUserLoaded: (UserPrefs.User?) -> Unit
    ) {
        // The Unit key runs the load once when this enters composition, not again on
        // recomposition.
        LaunchedEffect(Unit) {
            val user = UserPrefs.loadUser(context)
            onUserLoaded(user)
        }
    }

    @Composable
    fun rememberUser(context: Context = LocalContext.current): Pair<UserPrefs.User?, Int> {
        val userState = UserPrefs.observeUser(context).collectAsState(initial = null)
        val user = userState.value

        // A null user maps to 0, and toInt keeps only the low 32 bits of the id.
        val uid = remember(user) { user?.id ?: 0L }.toInt()
        return Pair(user, uid)
    }
}
