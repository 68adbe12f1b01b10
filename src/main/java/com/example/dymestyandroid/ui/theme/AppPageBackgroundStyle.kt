/*
 * Names the two page background looks a screen can choose between.
 */
package com.example.dymestyandroid.ui.theme

enum class AppPageBackgroundStyle {
    /** Single flat surface. */
    Classic,

    /**
     * Layered gradients + soft glows, drawn by [appAmbientBackground].
     */
    Ambient,
}
