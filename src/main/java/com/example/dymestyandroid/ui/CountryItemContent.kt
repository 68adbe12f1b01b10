/*
 * Draws one row of the country list: an optional flag, the country name, and a check mark when the
 * row is selected. The caller supplies the flag resource, the item and the selection flag up
 * front, and invoke only lays them out in a single Row.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue

/**
 * flagRes of 0 means the row has no flag, and isSelected only decides whether the trailing check
 * icon is drawn.
 */
internal class CountryItemContent(private val flagRes: Int, private val item: CountryItem, private val isSelected: Boolean) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // The row spans the full width, is at least AppDimens.listRowCompact tall even for short
        // content, and centres every child vertically.
        Row(
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = AppDimens.listRowCompact)
                .padding(horizontal = AppDimens.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A resource id of 0 is treated as "no flag", so both the image and its 12dp gap are
            // skipped and the name starts right at the row padding.
            if (flagRes != 0) {
                // The flag is forced into a 28 by 20 dp box with 4dp rounded corners, and
                // ContentScale.Crop fills that box by trimming the edges of images with another
                // aspect ratio.
                Image(
                    painterResource(flagRes),
                    null,
                    Modifier.size(28.dp, 20.dp).clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the name all the width left after the flag and check mark, so a
            // long name is cut to one line with an ellipsis instead of pushing the check icon out
            // of the row.
            Text(
                item.displayName,
                Modifier.weight(1f),
                color = primaryBlue,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (isSelected) {
                Spacer(Modifier.width(8.dp))
                // Color.Unspecified leaves the drawable's own colours untouched instead of tinting
                // it with the content colour.
                Icon(
                    painterResource(R.drawable.ic_check_on_button),
                    null,
                    Modifier.size(22.dp),
                    tint = Color.Unspecified
                )
            }
        }
    }
}
