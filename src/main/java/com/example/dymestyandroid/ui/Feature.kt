/*
 * Holds an icon resource id, title, description and click callback for one feature entry.
 */
package com.example.dymestyandroid.ui

data class Feature(
    val iconRes: Int,
    val title: String,
    val description: String,
    val onClick: () -> Unit
)
