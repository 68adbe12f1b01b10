/*
 * Posts a deactivation body built from the user's id to the shared API service.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.deactivateBody
import com.example.dymestyandroid.storage.UserPrefs

suspend fun deactivateUser(user: UserPrefs.User) =
    ApiProvider.service.deactivate(
        deactivateBody(user.id)
    )
