/*
 * Orders banners by ascending sortOrder using compareValues. The class is private, so only this
 * file can use it.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.UserBannerResp

private class BannerSortOrderComparator : Comparator<UserBannerResp> {
    override fun compare(first: UserBannerResp, second: UserBannerResp): Int =
        compareValues(first.sortOrder, second.sortOrder)
}
