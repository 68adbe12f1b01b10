/*
 * Lists the two translation modes, Solo and Dual, as an enum.
 */
package com.example.dymestyandroid.ui

enum class TranslateMode { Solo, Dual }
