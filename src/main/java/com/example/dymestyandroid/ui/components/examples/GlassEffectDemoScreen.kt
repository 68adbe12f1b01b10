/*
 * Shows a scrolling list of glass surface variants, one card per entry in demoStyles, each laid
 * over a colored gradient band so the blur and tint can be compared. The screen sits in a
 * PageScaffold whose back action pops the navigation stack. Each list item pairs a label with a
 * GlassStyle and renders a fixed-height band with a smaller GlassContainer centered on it.
 */
package com.example.dymestyandroid.ui.components.examples

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.components.common.GlassStyle
import com.example.dymestyandroid.ui.components.common.GlassContainer
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.theme.DynamicTopColor
import com.example.dymestyandroid.ui.theme.StudioColor

/**
 * Label-to-style pairs in display order. The first entry uses all GlassStyle defaults; each later
 * entry overrides only some parameters and takes the defaults for the rest.
 */
internal val demoStyles = listOf(
    "Default Liquid Glass" to GlassStyle(),
    "Strong Blur" to GlassStyle(
        blurRadius = 30.dp,
        backgroundAlpha = 0.22f,
    ),
    "Subtle Glass" to GlassStyle(
        blurRadius = 16.dp,
        backgroundAlpha = 0.12f,
        borderAlpha = 0.25f,
    ),
    "Large Corner" to GlassStyle(
        blurRadius = 24.dp,
        cornerRadius = 28.dp,
    ),
)

@Composable
fun GlassEffectDemoScreen(navController: NavHostController) {
    // The background is transparent, so whatever is drawn behind the scaffold shows through. The
    // LazyColumn applies the scaffold padding and then its own 16 dp content padding, with 20 dp
    // between cards.
    PageScaffold(
        title = "Liquid Glass Demo",
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent,
        horizontalPadding = 16.dp,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Each Pair is destructured into its label and its style.
            items(demoStyles) { (title, style) ->
                // Gradient band behind the glass so the blur has visible structure
                val heroPainter = remember {
                    // remember keeps one Brush per item while that item stays composed, so it is
                    // not rebuilt on recomposition. The three colors run in list order.
                    Brush.linearGradient(
                        colors = listOf(StudioColor.Color1, StudioColor.Color4, StudioColor.Color2),
                        start = Offset(0f, 0f),
                        end = Offset.Infinite,
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(title, color = Color.White, fontSize = 13.sp)

                    // The 140 dp frame centers its children. The band fills it through
                    // matchParentSize, so the band does not change the frame's size.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Hero band visible behind the glass
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .clip(RoundedCornerShape(20.dp))
                                .background(heroPainter),
                        )

                        // At 90 dp tall inside the 140 dp frame, the surface leaves 25 dp of band
                        // above and below. At 70% width it leaves 15% on each side, so the band's
                        // edges show around the glass.
                        GlassContainer(
                            modifier = Modifier
                                .fillMaxWidth(0.7f)
                                .height(90.dp),
                            style = style,
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Sample text inside the glass, colored with DynamicTopColor.
                                Text("Glass", color = DynamicTopColor, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
