/*
 * Generic paged result; all fields default to empty or zero.
 */
package com.example.dymestyandroid.api

data class IPage<T>(
    val records: List<T> = emptyList(),
    val total: Long = 0L,
    val size: Long = 0L,
    val current: Long = 0L,
    val pages: Long = 0L
)
