/*
 * Builds the navigation content for the template editor by choosing edit or create mode, then
 * showing the shared creation screen with that mode and the route's template id.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.Template
import com.example.dymestyandroid.api.TemplateMode
import com.example.dymestyandroid.ui.CreateTemplateScreen

internal class EditTemplateDestination(
    private val navController: NavHostController
) {
    /**
     * For example, route id 7 with editTemplateId 7 saved on the previous entry gives Edit, while
     * a missing key, a different value, or an id of 0 or less gives Create.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val templateId = backStackEntry.arguments?.getInt("id") ?: -1
        val previousEntry = navController.previousBackStackEntry
        val pendingId = previousEntry?.savedStateHandle?.get<Int>("editTemplateId")
        // Edit only when the previous screen asked to edit this same, valid template
        val mode = if (pendingId != null && pendingId == templateId && templateId > 0) {
            // Only the id is known here; title, prompt and tags stay empty strings.
            TemplateMode.Edit(
                Template(
                    id = templateId,
                    title = "",
                    prompt = "",
                    tags = ""
                )
            )
        } else {
            // The route's template id is still passed to the screen in create mode.
            TemplateMode.Create
        }
        CreateTemplateScreen(
            navController = navController,
            mode = mode,
            templateId = templateId
        )
    }
}
