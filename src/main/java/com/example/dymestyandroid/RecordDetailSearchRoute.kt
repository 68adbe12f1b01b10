/*
 * Parses a numeric record id from the string argument "id" and opens the record-detail search
 * screen for that id.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.recorddetail.RecordDetailSearchScreen

class RecordDetailSearchRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // 缺少或无法解析 id 时不显示任何内容
        val id = backStackEntry.arguments?.getString("id")?.toLongOrNull() ?: return
        // The id reaches this call only after parsing succeeds, so "42" arrives as 42L, while
        // "abc" or "4.2" returns before anything is drawn.
        RecordDetailSearchScreen(navController, id)
    }
}
