/*
 * Shows a scrollable list of voice-assistant feature cards, each pairing an icon, a title and an
 * instruction text. AssistantScreen builds the Feature list, places it in a page scaffold whose
 * back action pops the navigation stack, and renders each entry through FeatureCard. One scroll
 * state is created inside the scaffold content and shared by the scrollbar wrapper and the
 * column's verticalScroll, so both follow the same offset. Tapping a card runs that entry's
 * onClick, which for the first entry navigates to the "intelligentAssistant" route.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.components.common.pageContentBottomPadding
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil

@Composable
fun AssistantScreen(navController: NavHostController) {
    val context = LocalContext.current

    // Only the first entry navigates; the others are voice-triggered on the device
    val features = listOf(
        Feature(
            R.drawable.icon_ai,
            "Intelligent Assistant",
            "Double-tap the device's function key and say \"Intelligent assistant\" to wake up the intelligent AI assistant"
        ) { navController.navigate("intelligentAssistant") },
        Feature(
            R.drawable.icon_record,
            "AI Meeting Recording",
            "Double-tap the device's function key and say \"Start recording\" to quickly start meeting recording"
        ) { },
        Feature(
            R.drawable.icon_translate,
            "AI Translation",
            "Double-tap the device's function key and say \"Turn on translation\" to quickly enable intelligent translation"
        ) { },
        Feature(
            R.drawable.icon_memo,
            "Add Memo",
            "Double-tap the device button and say \"Take a note\" to quickly save content to your memo."
        ) { },
        Feature(
            R.drawable.icon_calendar,
            "Schedule Assistant",
            "Double-tap the device button, speak your schedule and time, and it will be quickly saved to your calendar."
        ) { }
    )

    // The back action pops the back stack, returning to the screen that pushed this one, and the
    // transparent container draws no background of its own.
    PageScaffold(
        title = "AI Voice Assistant",
        onBack = {
            navController.popBackStack()
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        val scrollState = rememberScrollState()
        // The scaffold's paddingValues are applied here, outside the scrolling area, so the
        // scrollbar and content stay clear of the space the scaffold reserves.
        WithVerticalScrollbar(
            scrollState, modifier = Modifier.padding(paddingValues).fillMaxSize(),
        ) {
            // verticalScroll comes before padding, so the padding scrolls with the cards instead
            // of staying fixed in the viewport, and the bottom padding leaves room after the last
            // card.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(
                        start = pageContentHorizontalPadding,
                        top = pageContentTopSpacing,
                        end = pageContentHorizontalPadding,
                        bottom = pageContentBottomPadding
                    )
            ) {
                // A spacer follows every card, including the last, so the last gap adds to the
                // bottom padding; five entries give five gaps.
                features.forEach { feature ->
                    FeatureCard(feature)
                    Spacer(modifier = Modifier.height(AppDimens.componentGap))
                }
            }
        }
    }
}

/**
 * Renders one Feature as a full-width card whose whole area is the click target, forwarding taps
 * to the entry's onClick.
 */
@Composable
fun FeatureCard(feature: Feature) {
    AppCard(
        modifier = UiUtil.noRippleClick(Modifier.fillMaxWidth(), onClick = {
            feature.onClick()
        }),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 12dp end padding sits inside the 30dp size, so the painter draws in an 18dp-wide
            // area and the padding separates it from the text; the content description is null
            // because the title beside it names the feature.
            Image(
                painter = painterResource(id = feature.iconRes),
                contentDescription = null,
                modifier = Modifier
                    .size(30.dp)
                    .padding(end = 12.dp)
            )
            // Stacks the title above the description, with the description's 4dp top padding as
            // the gap between them.
            Column {
                Text(
                    text = feature.title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    color = textPrimary
                )
                Text(
                    text = feature.description,
                    fontSize = 14.sp,
                    color = textSecondary,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}
