/*
 * Shows an account security page with a back action and three full-width cards, each holding one
 * row that opens another destination. The public composable only hands the navigation controller
 * to the content composable, which builds the scaffold and the list. All routing goes through that
 * one controller, so every route string used here must exist in the same navigation graph.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.layout.NavigationListItem
import com.example.dymestyandroid.ui.theme.AppDimens

/**
 * Entry point for navigation; all layout lives in the content composable it calls.
 */
@Composable
fun AccountSecurityScreen(navController: NavHostController) {
    val context = LocalContext.current
    AccountSecurityScreenContent(
        navController = navController
    )
}

@Composable
fun AccountSecurityScreenContent(navController: NavHostController) {
    // Back pops the current back stack entry instead of navigating to a fixed route, so it returns
    // to whichever screen opened this one.
    PageScaffold(
        title = stringResource(id = R.string.profile_account_security),
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(
                    start = pageContentHorizontalPadding,
                    top = pageContentTopSpacing,
                    end = pageContentHorizontalPadding,
                    bottom = pageContentBottomPadding
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each option gets its own card, with a listRowGap spacer between consecutive cards.
            AppCard(
                modifier = Modifier.fillMaxWidth()
            ) {
                // Routes are plain strings; each tap pushes a new entry, so pressing back from
                // that destination lands here again.
                NavigationListItem(
                    title = stringResource(id = R.string.profile_change_password),
                    onClick = { navController.navigate("change") }
                )
            }
            Spacer(modifier = Modifier.height(AppDimens.listRowGap))
            AppCard(
                modifier = Modifier.fillMaxWidth()
            ) {
                NavigationListItem(
                    title = stringResource(id = R.string.profile_devices),
                    onClick = { navController.navigate("trusted") }
                )
            }
            Spacer(modifier = Modifier.height(AppDimens.listRowGap))
            AppCard(
                modifier = Modifier.fillMaxWidth()
            ) {
                // This row's label is the delete-account text, and its destination is the "logoff"
                // route.
                NavigationListItem(
                    title = stringResource(id = R.string.profile_delete_account),
                    onClick = { navController.navigate("logoff") }
                )
            }
        }
    }
}
