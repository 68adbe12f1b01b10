/*
 * Holds one guide action's label, raw jump value, url and type, all non-null.
 */
package com.example.dymestyandroid.support

data class UserGuideActionUi(
    val label: String,
    val jumpRaw: String,
    val url: String,
    val type: String,
)
