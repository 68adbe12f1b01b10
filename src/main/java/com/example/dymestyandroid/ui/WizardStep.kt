package com.example.dymestyandroid.ui

import androidx.annotation.StringRes

/** Ordered wizard field. */
internal data class WizardStep(
    val stepIndex: Int,
    @StringRes val questionResId: Int,
    @StringRes val subtitleResId: Int,
    @StringRes val defaultResId: Int,
    @StringRes val sectionTitleResId: Int,
    @StringRes val buildTemplateResId: Int,
    val options: List<WizardOption>,
)
