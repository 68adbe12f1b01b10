/*
 * Media type and URL; type checks ignore case, and GIF counts as an image.
 */
package com.example.dymestyandroid.support

data class UserGuideMediaUi(
    val blockType: String,
    val url: String,
) {
    fun isVideo(): Boolean = blockType.equals("VIDEO", ignoreCase = true)
    fun isImage(): Boolean =
        blockType.equals("IMAGE", ignoreCase = true) ||
            blockType.equals("GIF", ignoreCase = true)
}
