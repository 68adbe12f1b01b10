/*
 * Declares a file-private enum with three values: OPP, SELF and NONE.
 */
package com.example.dymestyandroid.ui

private enum class PendingSide { OPP, SELF, NONE }
