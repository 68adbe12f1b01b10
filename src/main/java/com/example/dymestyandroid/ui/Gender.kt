/*
 * Lists the gender choices, each pairing a string resource used as its label with an integer
 * value.
 */
package com.example.dymestyandroid.ui

import androidx.annotation.StringRes
import com.example.dymestyandroid.R

/**
 * The storedValue numbers are 1, 2 and 3, one distinct value per entry.
 */
enum class Gender(@StringRes val labelResId: Int, val storedValue: Int) {
    MALE(labelResId = R.string.profile_male, storedValue = 1),
    FEMALE(labelResId = R.string.profile_female, storedValue = 2),
    PREFER_NOT_TO_SAY(labelResId = R.string.profile_prefer_not_say, storedValue = 3),
}
