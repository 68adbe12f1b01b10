/*
 * Builds a membership comparison sheet: a full-width banner image and a glass card that lays plan
 * features out as a four-column grid. PlanFourColumnCard splits its row into one wide label column
 * and three narrow value columns. Every column stacks its items in fixed-height cells with the
 * same gaps, so the item at a given index lines up across all columns. The first column holds only
 * text. The other three columns can mix text and icons.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface

@Composable
fun GlassesBanner(modifier: Modifier = Modifier) {
    // ContentScale.Fit keeps the drawable's aspect ratio inside the full-width 186 dp box, so the
    // image is letterboxed rather than cropped.
    Image(
        painter = painterResource(R.drawable.glasses),
        contentDescription = null,
        modifier = modifier
            .fillMaxWidth()
            .height(186.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun PlanFourColumnCard(
    column1: List<PlanColumnItem.TextItem>,
    column2: List<PlanColumnItem>,
    column3: List<PlanColumnItem>,
    column4: List<PlanColumnItem>,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied to the glass surface, and fillMaxWidth is then added on top
    // of it.
    LiquidGlassSurface(
        modifier = modifier.fillMaxWidth(),
        cornerRadius = 16.dp
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weights share out the width left after the 32 dp of padding and the three 8 dp
            // spacers. For example, a 360 dp card leaves 304 dp, which gives 121.6 dp for the
            // labels and 60.8 dp for each value column.
            PlanLeftColumn(
                items = column1,
                modifier = Modifier.weight(0.4f)
            )

            Spacer(Modifier.width(8.dp))

            PlanCenterColumn(
                list = column2,
                modifier = Modifier.weight(0.2f)
            )

            Spacer(Modifier.width(8.dp))

            PlanCenterColumn(
                list = column3,
                modifier = Modifier.weight(0.2f)
            )

            Spacer(Modifier.width(8.dp))

            PlanCenterColumn(
                list = column4,
                modifier = Modifier.weight(0.2f)
            )
        }
    }
}

@Composable
private fun PlanLeftColumn(
    items: List<PlanColumnItem.TextItem>,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each cell is exactly 56 dp high with a 4 dp gap after it, so item i always starts at i ×
        // 60 dp. Rows stay aligned across columns only while all four lists have the same length.
        items.forEachIndexed { index, item ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = item.text,
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = item.fontSize,
                    fontWeight = item.fontWeight
                )
            }
            // The gap goes only between items, not after the last one, so three items take 3 × 56
            // + 2 × 4 = 176 dp.
            if (index != items.lastIndex) {
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

@Composable
private fun PlanCenterColumn(
    list: List<PlanColumnItem>,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        list.forEachIndexed { index, item ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                contentAlignment = Alignment.Center
            ) {
                // Text is centred here, unlike the start-aligned labels. Icons are tinted 90%
                // white and capped at 24 dp, so they never outgrow the 56 dp cell.
                when (item) {
                    is PlanColumnItem.TextItem -> Text(
                        text = item.text,
                        color = androidx.compose.ui.graphics.Color.White,
                        fontSize = item.fontSize,
                        fontWeight = item.fontWeight
                    )
                    is PlanColumnItem.IconItem -> Icon(
                        imageVector = item.icon,
                        contentDescription = null,
                        tint = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.9f),
                        modifier = Modifier.sizeIn(maxWidth = 24.dp, maxHeight = 24.dp)
                    )
                }
            }
            // This uses the same spacing rule as the label column, which keeps the cells at each
            // index level with each other.
            if (index != list.lastIndex) {
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}
