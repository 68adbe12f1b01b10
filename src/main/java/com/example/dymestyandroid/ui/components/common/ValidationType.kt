/*
 * Lists the kinds of input validation a field can ask for.
 */
package com.example.dymestyandroid.ui.components.common

enum class ValidationType {
    NONE,
    EMAIL,
    PHONE,
    PASSWORD,
    URL,
    CUSTOM,
}
