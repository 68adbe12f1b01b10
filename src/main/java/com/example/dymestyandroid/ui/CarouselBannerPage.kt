/*
 * Renders one page of the banner carousel. The page number is mapped to a banner index, and that
 * banner is drawn as a 140dp rounded gray card. Its image is loaded through Coil at the requested
 * target size. A tap is passed to handleBannerClick only when the banner has a link.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.dymestyandroid.api.UserBannerResp
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.utils.UiUtil

@Composable
fun PagerScope.CarouselBannerPage(
    page: Int,
    pageCount: Int,
    screenWidth: Float,
    user: UserPrefs.User,
    context: Context,
    navController: NavHostController,
    banners: MutableState<List<UserBannerResp>>,
    targetW: Int,
    targetH: Int,
) {
    val items = banners.value
    // items[idx] below throws if idx falls outside the list, so banners must not be empty while
    // pages are being shown.
    val idx = modPageIndex(page, pageCount)
    val item = items[idx]
    val url = item.imageUrl

    val card = Modifier
        .width(screenWidth.dp)
        .height(140.dp)
        .background(Color.Gray, RoundedCornerShape(12.dp))
    // Only banners with a non-null linkUrl get a click handler. Otherwise the bare Modifier means
    // then() adds nothing.
    val clickable =
        if (item.linkUrl != null) {
            with(UiUtil) {
                Modifier.noRippleClick {
                    handleBannerClick(user, context, navController, item)
                }
            }
        } else {
            Modifier
        }

    Box(
        modifier = card.then(clickable),
        contentAlignment = Alignment.TopStart,
    ) {
        if (!url.isNullOrBlank()) {
            // Both cache keys combine the id and the width, so each width gets its own entry. For
            // example, id 7 at a width of 360f gives banner_7_360.0x140.
            AsyncImage(
                model =
                    ImageRequest.Builder(context)
                        .data(url)
                        .size(targetW, targetH)
                        .memoryCacheKey("banner_${item.id}_${screenWidth}x140")
                        .diskCacheKey("banner_${item.id}_${screenWidth}x140")
                        .crossfade(true)
                        .build(),
                contentDescription = item.title,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            // A null or blank imageUrl shows a translucent gray fill over the gray card instead of
            // an image.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Gray.copy(alpha = 0.3f)),
            )
        }
    }
}
