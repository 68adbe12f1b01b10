package com.example.dymestyandroid.utils

import com.example.dymestyandroid.billing.MembershipState
import com.example.dymestyandroid.storage.MembershipStatusCache

/**
 * AI 对话（及依赖它的总结入口）仅对 VIP / PRO 会员开放。读取该用户的本地会员缓存
 * （[MembershipStatusCache]，由会员页与详情页刷新写入）；无缓存、无效 uid 或尚无 Application
 * context 时一律视为 STANDARD，不放行。
 */
fun tierAllowsAiChat(uid: Long): Boolean {
    if (uid <= 0L) return false
    val ctx = AppVisibility.appContext ?: return false
    val tier = MembershipState.normalizeTier(MembershipStatusCache.load(ctx, uid)?.tier)
    return tier == "VIP" || tier == "PRO"
}
