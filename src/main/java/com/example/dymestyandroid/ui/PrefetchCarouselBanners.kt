/*
 * Reads the current carousel list out of the Compose state and passes it, with the target width
 * and height, to prefetchBannerImages.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.api.UserBannerResp

/**
 * 预热轮播图：按目标尺寸预取当前轮播列表中的图片。
 * 说明：此函数作为对外入口，内部委托到 [prefetchBannerImages]。
 */
fun prefetchCarouselBanners(
    context: Context,
    banners: MutableState<List<UserBannerResp>>,
    targetW: Int,
    targetH: Int
) {
    prefetchBannerImages(
        context = context,
        banners = banners.value,
        targetW = targetW,
        targetH = targetH
    )
}
