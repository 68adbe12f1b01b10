package com.example.dymestyandroid.ui

import androidx.annotation.StringRes

/** One selectable wizard option. */
internal data class WizardOption(
    val id: String,
    @StringRes val labelResId: Int,
    @StringRes val descResId: Int,
)
