/*
 * Firmware prompt state; the defaults describe a hidden prompt with no update.
 */
package com.example.dymestyandroid.ota

data class FirmwareUi(
    val show: Boolean = false,
    val updateAvailable: Boolean = false,
    val version: String = "",
    val notes: String = "",
    val url: String = ""
)
