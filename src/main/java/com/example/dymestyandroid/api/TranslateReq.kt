/*
 * Translation request: text plus source and target, uid and mode.
 */
package com.example.dymestyandroid.api

data class TranslateReq(
    val text: String,
    val source: String,
    val target: String,
    val uid: String,
    val mode: String,
)
