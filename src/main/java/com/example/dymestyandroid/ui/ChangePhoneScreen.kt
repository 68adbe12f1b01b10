/*
 * Renders a static change-phone page: a scaffold with back navigation, an information card and a
 * button with no action. ChangePhoneScreen only forwards the NavHostController to
 * ChangePhoneScreenContent, which holds all the layout. No state is held here, and no data is
 * loaded or saved.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.components.common.PageScaffold

/**
 * This is the entry composable. It passes the controller through unchanged to the content.
 */
@Composable
fun ChangePhoneScreen(navController: NavHostController) {
    val ctx = LocalContext.current

    ChangePhoneScreenContent(navController)
}

@Composable
fun ChangePhoneScreenContent(navController: NavHostController) {
    // Back pops the top destination off the navigation back stack. The transparent background lets
    // whatever sits behind the scaffold show through.
    PageScaffold(
        title = "Change Phone Number",
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) {
        // The card is filled with the theme background and has a 1 dp surfaceVariant outline, so
        // it stands apart from the transparent page.
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.background),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Verify with OTP", fontWeight = FontWeight.SemiBold)
                Text(
                    "In‑app phone update is temporarily disabled. You can verify your new number, but updating your phone will be added soon.",
                    color = Color(0xFF64748B)
                )
            }
        }

        // Placeholder action; in-app phone update is not available yet
        Button(onClick = { }, shape = RoundedCornerShape(14.dp)) {
            Text("Update phone in app (coming soon)")
        }
    }
}
