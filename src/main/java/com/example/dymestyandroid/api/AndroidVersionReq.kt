/*
 * Request wrapping a single non-null channel string for Android version lookup.
 */
package com.example.dymestyandroid.api

data class AndroidVersionReq(val channel: String)
