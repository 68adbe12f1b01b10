/*
 * A plain code, message and data envelope, without ApiResponse's alternate keys or code adapter.
 */
package com.example.dymestyandroid.api

data class ApiWrapper<T>(
    val code: Int,
    val message: String,
    val data: T
)
