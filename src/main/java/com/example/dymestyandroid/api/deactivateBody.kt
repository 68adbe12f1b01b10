/*
 * Wraps a single Long uid as an immutable request body.
 */
package com.example.dymestyandroid.api

data class deactivateBody(
    val uid: Long
)
