/*
 * Passes the cached banners and the pixel width and height straight to prefetchBannerImages, with
 * no logic of its own.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.api.UserBannerResp

/** 按给定像素尺寸预加载已缓存 Banner 列表的图片 */
fun launchBannerPrefetch(
    context: Context,
    cached: List<UserBannerResp>,
    wPx: Int,
    hPx: Int
) {
    prefetchBannerImages(context, cached, wPx, hPx)
}
