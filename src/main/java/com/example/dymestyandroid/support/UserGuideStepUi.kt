package com.example.dymestyandroid.support

/**
 * Step-by-step block with optional app and glasses media; [body] is the full narrative.
 */
data class UserGuideStepUi(
    val sortOrder: Int,
    val title: String,
    val body: String,
    val appMedia: UserGuideMediaUi?,
    val glassesMedia: UserGuideMediaUi?,
    val actions: List<UserGuideActionUi> = emptyList(),
) {
    /**
     * True if either app or glasses media is present; actions never count.
     */
    val hasMedia: Boolean
        get() = appMedia != null || glassesMedia != null
}
