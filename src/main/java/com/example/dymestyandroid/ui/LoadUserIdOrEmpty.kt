/*
 * Gives the stored user's id as text, or an empty string when there is no user or the id is zero
 * or below.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.storage.UserPrefs

private suspend fun loadUserIdOrEmpty(context: Context): String {
    val user = UserPrefs.loadUser(context)
    return if (user != null && user.id > 0) user.id.toString() else ""
}
