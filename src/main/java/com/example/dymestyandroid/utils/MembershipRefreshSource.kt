package com.example.dymestyandroid.utils

/**
 * Source labels for membership refresh requests.
 */
enum class MembershipRefreshSource {
    /**
     * Labels for which entry point requested a membership refresh.
     */
    Init,
    TabSwitch,
    Resume,
    Manual,
    PurchaseReturn
}
