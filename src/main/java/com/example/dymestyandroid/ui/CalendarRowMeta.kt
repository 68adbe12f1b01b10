/*
 * Pairs a calendar row's account type with its access level.
 */
package com.example.dymestyandroid.ui

internal data class CalendarRowMeta(val accountType: String, val accessLevel: Int)
