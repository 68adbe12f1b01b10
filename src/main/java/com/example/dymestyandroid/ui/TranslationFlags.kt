/*
 * Holds one compile-time boolean flag, fixed to true, for this package.
 */
package com.example.dymestyandroid.ui

const val TRANSLATION_FINISH_ON_APP_SCOPE: Boolean = true
