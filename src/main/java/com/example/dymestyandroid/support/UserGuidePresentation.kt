/*
 * Lists the two ways a user guide can be presented: article or steps.
 */
package com.example.dymestyandroid.support

enum class UserGuidePresentation {
    ARTICLE,
    STEPS,
}
