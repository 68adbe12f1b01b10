/*
 * Holds the route strings that name the user agreement and privacy policy pages.
 */
package com.example.dymestyandroid.ui

/**
 * 法律协议页路由。
 */
object AboutUsRoutes {
    const val USER_AGREEMENT = "user_agreement"
    const val PRIVACY_POLICY = "privacy_policy"
}
