/*
 * List request whose optional platform and product ID both default to null.
 */
package com.example.dymestyandroid.api

data class TimePackageListReq(
    /** 平台（可不传） */
    val platform: String? = null,
    /** 平台商品ID（可不传） */
    val productId: String? = null
)
