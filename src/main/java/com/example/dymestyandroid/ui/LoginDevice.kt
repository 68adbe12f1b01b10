/*
 * Holds one login device entry, and isCurrent is false unless a caller sets it.
 */
package com.example.dymestyandroid.ui

data class LoginDevice(
    val id: Long,
    val device: String,
    val version: String,
    val createTime: String,
    val isCurrent: Boolean = false
)
