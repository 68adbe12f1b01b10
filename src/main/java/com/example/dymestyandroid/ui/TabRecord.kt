/*
 * Two tabs, in declaration order: Recording has ordinal 0 and History has ordinal 1.
 */
package com.example.dymestyandroid.ui

enum class TabRecord { Recording, History }
