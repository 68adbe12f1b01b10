/*
 * Describes one feature item; only its tips text can change after construction.
 */
package com.example.dymestyandroid.ui

data class FeatureItem(
    val label: String,
    var tips: String,
    val icon: Int,
    val onClick: () -> Unit
)
