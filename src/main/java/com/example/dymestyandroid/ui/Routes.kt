/*
 * Route strings named by the edit-profile completion flow (EditProfileScreen navigates to MAIN and
 * pops LOGIN); they are the routes registered in AppNavigation.
 */
package com.example.dymestyandroid.ui

object Routes {
    const val MAIN = "main"
    const val LOGIN = "login"
}
