/*
 * Holds a plan option's main label and an optional second line.
 */
package com.example.dymestyandroid.billing

data class PlanOptionDisplay(
    val primary: String,
    val secondary: String? = null,
)
