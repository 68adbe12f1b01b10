/*
 * Thin suspending wrapper that returns whatever UserPrefs.loadUser yields for the context, null
 * included.
 */
package com.example.dymestyandroid.assistant

import android.content.Context

import com.example.dymestyandroid.storage.UserPrefs

suspend fun loadCurrentUser(context: Context): UserPrefs.User? {
    return UserPrefs.loadUser(context)
}
