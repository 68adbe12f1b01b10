/*
 * Holds one parsed fence line: the length of its backtick run and the text after it.
 */
package com.example.dymestyandroid.ui.markdown

data class BacktickFenceLine(
    val tickRunLength: Int,
    val remainder: String,
)
