/*
 * Maps the scenario type codes 1 through 10 to their string resource labels, and ALL_TYPES lists
 * every code that labelResId resolves.
 */
package com.example.dymestyandroid.model

import androidx.annotation.StringRes
import com.example.dymestyandroid.R

object UsageScenario {
    val ALL_TYPES: List<Int> =
        (1..10).toList()

    @StringRes
    fun labelResId(type: Int): Int? = when (type) {
        1 -> R.string.study_notes
        2 -> R.string.lesson_prep
        3 -> R.string.medical_notes
        4 -> R.string.tech_meetings
        5 -> R.string.client_calls
        6 -> R.string.negotiations
        7 -> R.string.file_translation
        8 -> R.string.travel_translation
        9 -> R.string.content_creation
        10 -> R.string.language_practice
        else -> null
    }
}
