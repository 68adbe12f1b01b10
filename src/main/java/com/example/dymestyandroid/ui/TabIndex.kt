/*
 * Two tab positions, in declaration order: Content has ordinal 0 and AISummary has ordinal 1.
 */
package com.example.dymestyandroid.ui

enum class TabIndex { Content, AISummary }
