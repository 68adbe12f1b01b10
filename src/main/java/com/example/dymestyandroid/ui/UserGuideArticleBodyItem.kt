/*
 * Renders one guide article as a single rounded, bordered card, laying out the detail's article
 * blocks top to bottom in list order. Each block kind maps to one composable: titles become bold
 * text, bodies and icon rows go through GuideMarkdown, media through GuideMediaFill, and actions
 * through GuideActionButton, which receives the held navigation controller. The invoke operator
 * takes a LazyItemScope so an instance can serve as lazy-list item content, though the scope
 * itself is never read.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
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
import com.example.dymestyandroid.ui.theme.UserGuideColors

/**
 * The navController is not used for layout; it is only passed on to each Action block's button.
 */
internal class UserGuideArticleBodyItem(
	private val detail: UserGuideDetailUi,
	private val navController: NavHostController,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		// Clip comes before background so the surface colour is cut to the rounded shape, the
		// border reuses the same radius, and padding comes last so it insets the blocks inside the
		// border.
		Column(
			modifier = Modifier
				.fillMaxWidth()
				.widthIn(max = UserGuideColors.articleMaxWidth)
				.clip(RoundedCornerShape(UserGuideColors.cardRadius))
				.background(UserGuideColors.surface)
				.border(1.dp, UserGuideColors.outline, RoundedCornerShape(UserGuideColors.cardRadius))
				.padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 28.dp),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			// The index only removes the top gap of a title that opens the article: a title at
			// index 0 gets 0.dp top padding, one at index 3 gets 20.dp. For media, padding
			// precedes heightIn and clip, so the 360.dp cap and 12.dp corners apply to the image
			// itself, with the 12 and 20 dp gaps outside it.
			detail.articleBlocks.forEachIndexed { index, block ->
				when (block) {
					is UserGuideArticleBlock.Title -> Text(
						text = block.text,
						color = UserGuideColors.text,
						fontSize = 16.sp,
						fontWeight = FontWeight.Bold,
						lineHeight = 24.sp,
						modifier = Modifier.padding(
							start = 0.dp,
							top = if (index == 0) 0.dp else 20.dp,
							end = 0.dp,
							bottom = 10.dp,
						),
					)

					is UserGuideArticleBlock.Body -> GuideMarkdown(
						text = block.text,
						color = UserGuideColors.variant,
						modifier = Modifier.padding(
							start = 0.dp,
							top = 0.dp,
							end = 0.dp,
							bottom = 12.dp,
						),
					)

					is UserGuideArticleBlock.Media -> GuideMediaFill(
						media = block.media,
						modifier = Modifier
							.fillMaxWidth()
							.padding(
								start = 0.dp,
								top = 12.dp,
								end = 0.dp,
								bottom = 20.dp,
							)
							.heightIn(max = 360.dp)
							.clip(RoundedCornerShape(12.dp)),
						contentScale = ContentScale.Fit,
						false,
					)

					is UserGuideArticleBlock.IconTextRow -> Row(
						modifier = Modifier
							.fillMaxWidth()
							.padding(horizontal = 0.dp, vertical = 10.dp),
						verticalAlignment = Alignment.CenterVertically,
						horizontalArrangement = Arrangement.Start,
					) {
						// The icon is held to an 18.dp square with 4.dp corners and scaled with
						// Fit, so it keeps its aspect ratio inside that box.
						GuideMediaFill(
							media = block.icon,
							modifier = Modifier
								.size(18.dp)
								.clip(RoundedCornerShape(4.dp)),
							contentScale = ContentScale.Fit,
							false,
							false,
						)
						// A fixed 12.dp gap separates the icon from its text.
						Spacer(Modifier.width(12.dp))
						// weight(1f) gives the text all row width left after the icon and spacer,
						// so long text wraps within the row.
						GuideMarkdown(
							text = block.text,
							color = UserGuideColors.variant,
							modifier = Modifier.weight(1f),
							fontSize = 14.sp,
							lineHeight = 22.sp,
						)
					}

					is UserGuideArticleBlock.Action -> GuideActionButton(
						ui = block.action,
						controller = navController,
						modifier = Modifier
							.fillMaxWidth()
							.padding(top = 16.dp, start = 0.dp, end = 0.dp, bottom = 0.dp),
					)
				}
			}
		}
	}
}
