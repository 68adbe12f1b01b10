/*
 * Pairs a URL with an openIn value; both are required non-null strings.
 */
package com.example.dymestyandroid.api

data class UserExtraJson(
    val url: String,
    val openIn: String,
)
