/*
 * Login request body; all four fields are required non-null strings.
 */
package com.example.dymestyandroid.api

data class LoginBody(
    val email: String,
    val password: String,
    val deveice: String,
    val version: String
)
