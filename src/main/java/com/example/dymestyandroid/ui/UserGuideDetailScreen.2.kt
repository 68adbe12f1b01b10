/*
 * Renders the detail page of a user guide article from a UserGuideDetailUi. The article's blocks
 * are drawn in list order inside one card, and each block variant maps to its own composable:
 * media, title text, markdown body, an icon-and-text row, or an action button. The
 * NavHostController is only handed to action blocks. Spacing between blocks comes from fixed
 * paddings on each block type, except titles, whose top padding depends on their position.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.support.UserGuideArticleBlock
import com.example.dymestyandroid.support.UserGuideDetailUi
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.UserGuideColors

// Lays out the article body as a lazy column holding one glass card with all article blocks.
@Composable
private fun UserGuideArticleBody(
    ui: UserGuideDetailUi,
    controller: NavHostController
) {
    // The LazyColumn mainly provides scrolling, since it has a single item. The side insets and
    // top spacing come from shared values, and the 28dp bottom padding keeps the card off the
    // bottom edge when scrolled to the end.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = UserGuideColors.horizontalInset,
            top = pageContentTopSpacing,
            end = UserGuideColors.horizontalInset,
            bottom = 28.dp
        ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Every block is in this one item, so the whole article is composed together rather than
        // lazily block by block.
        item {
            LiquidGlassSurface(
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = UserGuideColors.articleMaxWidth),
                UserGuideColors.cardRadius
            ) {
                // This inner padding frames all blocks. An empty articleBlocks list still draws a
                // card 52dp tall (24dp top plus 28dp bottom) with no content.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 28.dp)
                ) {
                    // The index is used only for titles. A title at index 0 gets no top padding
                    // because the card already adds 24dp above it, while a title at index 3 gets
                    // 20dp to separate it from the previous block.
                    ui.articleBlocks.forEachIndexed { index, block ->
                        when (block) {
                            is UserGuideArticleBlock.Media -> {
                                // Padding comes before clip, so the 12dp rounded corners apply to
                                // the image area, not the margins. The 360dp height cap with Fit
                                // scales tall media down while keeping its aspect ratio.
                                GuideMediaFill(
                                    block.media,
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(top = 12.dp, bottom = 20.dp)
                                        .heightIn(max = 360.dp)
                                        .clip(RoundedCornerShape(12.dp)),
                                    ContentScale.Fit,
                                    false
                                )
                            }
                            is UserGuideArticleBlock.Title -> {
                                // The title uses a fixed 16sp size with a 24sp line height,
                                // regardless of its position.
                                Text(
                                    block.text,
                                    color = UserGuideColors.text,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Normal,
                                    lineHeight = 24.sp,
                                    modifier = Modifier.padding(top = if (index == 0) 0.dp else 20.dp, bottom = 10.dp)
                                )
                            }
                            is UserGuideArticleBlock.Body -> {
                                // Body text is rendered as markdown, and 12dp below it separates
                                // it from the next block.
                                GuideMarkdown(
                                    block.text,
                                    UserGuideColors.variant,
                                    modifier = Modifier.padding(bottom = 12.dp)
                                )
                            }
                            is UserGuideArticleBlock.IconTextRow -> {
                                // CenterVertically aligns the small icon with the middle of the
                                // text, even when the text wraps to several lines.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The icon is drawn in a fixed 18dp box, and Fit scales it to
                                    // fit inside that box.
                                    GuideMediaFill(
                                        block.icon,
                                        Modifier
                                            .size(18.dp)
                                            .clip(RoundedCornerShape(4.dp)),
                                        ContentScale.Fit,
                                        false,
                                        false
                                    )
                                    Spacer(Modifier.width(12.dp))
                                    // weight(1f) gives the text all of the row width left after
                                    // the 18dp icon and the 12dp gap, so long text wraps instead
                                    // of pushing the icon out.
                                    GuideMarkdown(
                                        block.text,
                                        UserGuideColors.variant,
                                        Modifier.weight(1f),
                                        14.sp,
                                        22.sp
                                    )
                                }
                            }
                            is UserGuideArticleBlock.Action -> {
                                // The controller is passed through so the button can navigate, and
                                // 16dp top padding sets it apart from the block above.
                                GuideActionButton(
                                    block.action,
                                    controller,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 16.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
