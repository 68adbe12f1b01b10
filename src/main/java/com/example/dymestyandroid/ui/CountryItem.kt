/*
 * Holds a country's ISO code, display name and section letter as one value.
 */
package com.example.dymestyandroid.ui

internal data class CountryItem(
    val isoCode: String,
    val displayName: String,
    val sectionLetter: String
)
