/*
 * Shows a fixed list of question and answer pairs as stacked cards on a page whose back action
 * pops the navigation stack. FAQScreen only forwards its controller to FAQScreenContent.
 * FAQScreenContent builds the list and lays out one card per pair from top to bottom. No state is
 * read or written.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.warning

@Composable
fun FAQScreen(navController: NavHostController) {
    val ctx = LocalContext.current
    FAQScreenContent(navController)
}

@Composable
fun FAQScreenContent(navController: NavHostController) {

    // Each pair is question to answer, and the cards appear in list order; an empty list leaves
    // only the top spacer.
    val faqList = listOf(
        "How to Connect" to "XXXXXXXXXXXXXXXXXXXXXXXXXXXXX",
        "How to Set Up" to "XXXXXXXXXXXXXXXXXXXXXXXXXXXXX"
    )
    // The title is left empty and the container is transparent, so whatever is drawn behind the
    // scaffold shows through.
    PageScaffold(
        title = "",
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent
    ) { innerPadding ->

        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(horizontal = pageContentHorizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The scaffold's inner padding is applied before fillMaxSize and the horizontal page
            // padding, so content starts inside the scaffold's bars. This spacer then adds the
            // shared top gap.
            Spacer(Modifier.height(pageContentTopSpacing))
            faqList.forEach { (question, answer) ->
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    containerColor = primaryBlue,
                    shape = MaterialTheme.shapes.medium
                ) {
                    Text(question, color = warning, fontSize = 16.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(answer, color = Color.White, fontSize = 14.sp)
                }
            }
            // Takes whatever height the cards leave, keeping them packed at the top of the column.
            Spacer(Modifier.weight(1f))
        }
    }
}
