/*
 * Keeps main tab state in Compose snapshot state, so composables reading it recompose on change;
 * navController must be assigned before it is read.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController

private class MainTabContentHolder {
    lateinit var navController: NavHostController
    var selectedTab by mutableStateOf(0)
    var profileRefreshToken by mutableStateOf(0)
    var contentPadding by mutableStateOf(PaddingValues())
}
